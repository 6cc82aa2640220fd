/*
 * Holds the mutable state of one notification: its id and texts, the rule that triggers it, its
 * type, send and expiry times, priorities, activation counters, sent and triggered flags, parsed
 * constraints and the live rule instance. All fields are public and unsynchronized, so the code
 * that shares an instance must coordinate access itself.
 */
package com.elravo.fzmobile.context;

import com.elravo.fzmobile.context.constrains.Constrain;
import com.intel.context.Rule;

import java.util.LinkedList;

public class NotificationData {
    public int mPID;
    public String mPromo;
    public String mText;
    
    public NotificationRule mRule;
    public String mRuleRaw;
    public String mRuleVal;
    
    public NotificationType mType;
    public String mExtras;
    public String mConstrains;
    
    public long mSendTime;
    public long mExprireTime;
    public int mPriority;
    public int mAndroidPriority;
    
    public int mActivateCount;
    public long mActivateCheckTime;
    
    public boolean mTriggered;
    public boolean mSent;
    
    /**
     * Stays null after construction, so any reader must handle the not-yet-parsed case.
     */
    public LinkedList<Constrain> mConstrainsList;
    public Rule mRuleInst;
    
    public String mIcon;
    public int mNumber;
    
    public int mStackID;
    
    public enum NotificationRule {
        NR_RAW,
        NR_TIMED,
        NR_ON_ACTIVE,
        NR_IMMEDIATE,
        NR_ON_DEVICE_USE
    }
    
    public enum NotificationType {
        NT_UNKNOWN,
        NT_LOCAL,
        NT_LOCAL_24H,
        NT_SERVER
    }
    
    /**
     * Defaults are an immediate rule, an unknown type, priority 50 with Android priority 0, empty
     * strings, zero times and counters, and null for both the constraint list and the rule
     * instance.
     */
    public NotificationData(int thePID) {
        mPID = thePID;
        
        mPromo = "";
        mText = "";

        
        mRule = NotificationRule.NR_IMMEDIATE;
        mRuleRaw = "";
        
        mType = NotificationType.NT_UNKNOWN;
        mExtras = "";
        mConstrains = "";
        
        mSendTime = 0;
        mPriority = 50;
        
        mTriggered = false;
        mSent = false;
        
        mConstrainsList = null;
        mRuleInst = null;
        
        mIcon = "";
        mNumber = 0;
        
        mExprireTime = 0;
        
        mStackID = 0;
        
        mRuleVal = "";
        
        mAndroidPriority = 0;
        
        mActivateCount = 0;
        mActivateCheckTime = 0;
    }
}
