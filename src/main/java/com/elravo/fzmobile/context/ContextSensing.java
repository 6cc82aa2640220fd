/*
 * Drives a context-sensing session for StatusBarService: the constructor starts it, and the
 * asynchronous success callback leads to InitedOK and CreateRules, which asks the service to
 * register its rules through RegisterRule. SetSensor and SetCustomSensor switch built-in and
 * custom sensor types on and off and keep lists of what is enabled. onReceive caches the latest
 * readings (holiday flag, place type, battery level and charging state, physical activity, device
 * face) in public fields, records which types have reported, and notifies the service. The methods
 * that touch the sensor lists are synchronized on this object, so the listener callbacks and
 * callers from other threads do not interleave.
 */
package com.elravo.fzmobile.context;

import android.content.Context;

import com.elravo.fzmobile.context.constrains.Constrain;
import com.elravo.screenenabledprovider.ScreenEnabled;
import com.intel.context.Auth;
import com.intel.context.Rule;
import com.intel.context.RuleManager;
import com.intel.context.Sensing;
import com.intel.context.error.ContextError;
import com.intel.context.item.ActivityRecognition;
import com.intel.context.item.Battery;
import com.intel.context.item.ContextType;
import com.intel.context.item.Item;
import com.intel.context.item.TerminalContext;
import com.intel.context.item.activityrecognition.ActivityName;
import com.intel.context.item.activityrecognition.PhysicalActivity;
import com.intel.context.item.cloud.Date;
import com.intel.context.item.cloud.Place;
import com.intel.context.rules.action.IRuleAction;
import com.intel.context.sensing.ContextTypeListener;
import com.intel.context.sensing.InitCallback;
import com.intel.context.sensing.SensingEvent;
import com.intel.context.sensing.SensingStatusListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContextSensing implements SensingStatusListener, ContextTypeListener {

    private String TAG = StatusBarService.TAG;
    private final Logger logger = Logger.getLogger(TAG);
    
    private StatusBarService mService = null;
    private Sensing mSensing = null;
    private Auth mAuth = null;
    
    private boolean mInited = false;
    /**
     * Starts at 0 until start reports back; it becomes 1 on success and -1 when creating the
     * session fails or start reports an error.
     */
    private int mAvailable = 0;
    /**
     * push adds types at the head, so the logged order is most recently enabled first.
     */
    public LinkedList<ContextType> mEnabledSensors = new LinkedList<ContextType>();
    public LinkedList<String> mEnabledCustomSensors = new LinkedList<String>();
    public ActivityName mActivityWas = ActivityName.NONE;
    public com.intel.context.item.terminalcontext.Face mWasFace = com.intel.context.item.terminalcontext.Face.FACE_UNKNOWN;
    public boolean mBatteryCharging = false;
    /**
     * Stays -1 until the first battery reading arrives.
     */
    public int mBatteryPercents = -1;//Percentage
    public boolean mIsHoliday = false;
    public String mPlaceType = "";
    /**
     * Holds the types that have delivered at least one reading since they were last enabled;
     * onReceive adds each type once, and disabling a built-in sensor removes its type, so IsInited
     * is false until a fresh reading comes in.
     */
    public LinkedList<ContextType> mInitedContextTypes = new LinkedList<ContextType>();
    
    
    
    public ContextSensing(StatusBarService theService) {
        mService = theService;
        Init();
    }
    
    public int IsAvailable() {
        return mAvailable;
    }
    
    /**
     * The Sensing object gets the service as its Context and this as its status listener; start
     * completes asynchronously, and only its onSuccess path marks the session available and
     * triggers rule registration.
     */
    public void Init() {
        try {
            logger.log(Level.INFO, "Initing sensing with service 999: " + mService);

            logger.log(Level.INFO, "Application: " + mService.getApplicationContext());
            
            Context aContext = mService;
            
            logger.log(Level.INFO, "Sensing context is: " + aContext);
            
            mSensing = new Sensing(aContext, this);
            logger.log(Level.INFO, "Inited sensing, starting");
            mSensing.start(new InitCallback() {
                public void onSuccess() {
                    logger.log(Level.INFO, "Sensing started, logging");
                    mAvailable = 1;
                    InitedOK();
                }

                public void onError(ContextError error) {
                    logger.log(Level.WARNING, "Cant start sensing: " + error.getMessage());
                    mAvailable = -1;
                }
            });
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to create sensing: " + ex.toString());
            mAvailable = -1;
        }
    }
    
    /**
     * Does nothing but log when the request matches the current state. If enableSensing throws,
     * the listener is still added and the type recorded; if disabling throws, the type stays in
     * the list.
     */
    public synchronized void SetCustomSensor(String theType, boolean theOn) {
        if (theOn && (mEnabledCustomSensors.contains(theType) == false)) {
            try {
                mSensing.enableSensing(theType, null);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cant enable sensing: " + theType + " / " + ex.toString());
            }
            try {
                mSensing.addContextTypeListener(theType, this);
                mEnabledCustomSensors.push(theType);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cant enable sensing: " + theType + " / " + ex.toString());
            }
        }
        
        if ((theOn != true) && mEnabledCustomSensors.contains(theType) == true) {
            try {
                mSensing.disableSensing(theType);
                mEnabledCustomSensors.remove(theType);
                mInitedContextTypes.remove(theType);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cant disable sensing: " + theType + " / " + ex.toString());
            }
        }
        
        logger.log(Level.WARNING, "---- Enabled custom sensors: " + mEnabledCustomSensors.size());
        for (String aType : mEnabledCustomSensors) {
            logger.log(Level.WARNING, " - " + aType);
        }
        logger.log(Level.WARNING, "----");
    }
    
    /**
     * Works like SetCustomSensor for built-in types. Turning TERMINAL_CONTEXT on resets mWasFace
     * to FACE_UNKNOWN, so the first face reading after enabling can never count as a device
     * activation in onReceive.
     */
    public synchronized void SetSensor(ContextType theType, boolean theOn) {
        if (theOn && (mEnabledSensors.contains(theType) == false)) {
            try {
                mSensing.enableSensing(theType, null);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cant enable sensing: " + theType + " / " + ex.toString());
            }
            try {
                mSensing.addContextTypeListener(theType, this);
                mEnabledSensors.push(theType);
                
                if (theType == ContextType.TERMINAL_CONTEXT) {
                    mWasFace = com.intel.context.item.terminalcontext.Face.FACE_UNKNOWN;
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cant enable sensing: " + theType + " / " + ex.toString());
            }
        }
        
        if ((theOn != true) && mEnabledSensors.contains(theType) == true) {
            try {
                mSensing.disableSensing(theType);
                mEnabledSensors.remove(theType);
                mInitedContextTypes.remove(theType);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cant disable sensing: " + theType + " / " + ex.toString());
            }
        }
        
        logger.log(Level.WARNING, "---- Enabled sensors: " + mEnabledSensors.size());
        for (ContextType aType : mEnabledSensors) {
            logger.log(Level.WARNING, " - " + aType);
        }
        logger.log(Level.WARNING, "----");
    }
    
    public void InitedOK() {
        mInited = true;
        
        CreateRules();
    }
    
    /**
     * Returns null until InitedOK has run, so the caller must register rules again after
     * CreateRules. Otherwise it builds a rule whose single on-true action passes the rule text to
     * the service's OnRuleActivated. Activation errors are only logged, so a non-null result does
     * not prove the rule is active.
     */
    public Rule RegisterRule(final String theRule) {
        if (mInited == false) {
            logger.log(Level.INFO, "Not inited, will register rule in future");
            return null;
        }
        
        final RuleManager ruleManager = new RuleManager();
        ruleManager.setOperationMode(RuleManager.RULE_OPERATION_MODE.FAST);
       
        // append a on true action to a list
        List<IRuleAction> onTrueActionsList = new ArrayList<IRuleAction>();

        // configure on true action
        onTrueActionsList.add(new IRuleAction() {
            public void execute(Context context) {
                logger.log(Level.INFO, "Triggered rule: " + theRule);
                mService.OnRuleActivated(theRule);
            }
          
        });

        // configure rule
        final Rule rule = new Rule("rule",
                                   "push rule",
                                   theRule,
                                   onTrueActionsList);
        
        try {
            // activate the rule
            rule.activate(true);

            logger.log(Level.INFO, "Activated rule: " + theRule);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Can't activate rule: " + e.getMessage());
        }
        
        return rule;
    }
    
    /**
     * Any exception, including the NullPointerException from a null rule, is ignored, so this
     * never reports failure.
     */
    public static void UnregisterRule(Rule theRule) {
        try {
            theRule.deactivate();
        } catch (Exception ex) {
            
        }
    }
    
    public void CreateRules() {
        mService.RegisterRules();
    }
    
    
    public void onEvent(SensingEvent event) {
        logger.log(Level.INFO, "onEvent: " + event.getDescription());
    }

    public void onFail(final ContextError error) {
        logger.log(Level.WARNING, "onFail: " + error.getMessage());
    }
    
    
    public void onError(ContextError error) {
        logger.log(Level.WARNING, "onError: " + error.getMessage());
    }
    
    /**
     * True once a reading of that type has arrived since the type was last enabled.
     */
    public synchronized boolean IsInited(ContextType theType) {
        return mInitedContextTypes.contains(theType);
    }

    /**
     * Each matching branch updates its cached field before notifying the service, so the service
     * reads the new value, and then adds the type to mInitedContextTypes if it is not already
     * there.
     */
    public synchronized void onReceive(Item item) {
        // Screen events only signal activation; they do not update a field or the list of reported
        // types.
        if (item instanceof ScreenEnabled) {
            ScreenEnabled aEnabled = (ScreenEnabled)item;
            logger.log(Level.INFO, "Screen enabled event is here: " + aEnabled.getScreenEnabled());
            
            mService.OnDeviceActivated();
        }
        
        if (item instanceof Date) {
            Date aTime = (Date)item;
            mIsHoliday = aTime.isHoliday();
            logger.log(Level.INFO, "isHoliday: " + mIsHoliday);
            mService.OnDeviceChangeState(Constrain.ContainType.CT_HOLIDAY);
            
            if (mInitedContextTypes.contains(ContextType.DATE) == false) {
                mInitedContextTypes.push(ContextType.DATE);
            }
        }
        
        if (item instanceof Place) {
            Place aPlace = (Place)item;
            mPlaceType = aPlace.getType();
            logger.log(Level.INFO, "getPlace: " + mPlaceType);
            mService.OnDeviceChangeState(Constrain.ContainType.CT_PLACE);
            
            if (mInitedContextTypes.contains(ContextType.PLACE) == false) {
                mInitedContextTypes.push(ContextType.PLACE);
            }
        }
        
        if (item instanceof Battery) {
            Battery battery = (Battery)item;
            mBatteryPercents = battery.getLevel();
            mBatteryCharging = battery.getPlugged();
            logger.log(Level.INFO, "batteryStatus: " + mBatteryPercents + " / " + mBatteryCharging);
            mService.OnDeviceChangeState(Constrain.ContainType.CT_BATTERY);
            
            if (mInitedContextTypes.contains(ContextType.BATTERY) == false) {
                mInitedContextTypes.push(ContextType.BATTERY);
            }
        }
        

        if (item instanceof ActivityRecognition) {
            ActivityRecognition activityRecognition = (ActivityRecognition)item;

            List<PhysicalActivity> activities = activityRecognition.getActivities();

            // Pick the activity with the highest probability
            PhysicalActivity aBestMatch = null;
            for (PhysicalActivity activity : activities) {
              if (aBestMatch == null || aBestMatch.getProbability() < activity.getProbability()) {
                aBestMatch = activity;
              }
            }

            if (aBestMatch != null) {
                mActivityWas = aBestMatch.getActivity();
                logger.log(Level.INFO, "activityNow: " + mActivityWas);
            }
            mService.OnDeviceChangeState(Constrain.ContainType.CT_ACTIVITY);
            
            if (mInitedContextTypes.contains(ContextType.ACTIVITY_RECOGNITION) == false) {
                mInitedContextTypes.push(ContextType.ACTIVITY_RECOGNITION);
            }
        }
        
        if (item instanceof TerminalContext) {
            TerminalContext terminalContext = (TerminalContext)item;
            // Activation is detected when the face changes from a known value to FACE_UNKNOWN;
            // since mWasFace is then overwritten, a second unknown reading in a row does not fire
            // again.
            if (terminalContext.getFace() == com.intel.context.item.terminalcontext.Face.FACE_UNKNOWN && mWasFace != com.intel.context.item.terminalcontext.Face.FACE_UNKNOWN) {
                //Indicates that device was on handle
                logger.log(Level.INFO, "Activated device");
                
                mService.OnDeviceActivated();
            }
            mWasFace = terminalContext.getFace();
            
            if (mInitedContextTypes.contains(ContextType.TERMINAL_CONTEXT) == false) {
                mInitedContextTypes.push(ContextType.TERMINAL_CONTEXT);
            }
        }
    }
}
