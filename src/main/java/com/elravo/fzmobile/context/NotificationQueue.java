/*
 * Keeps the service's pending notifications, works out which rules and constraint types they need,
 * and turns the matching sensors on or off through the service's sensing object.
 * AddNotificationToQueue records the rule and constraint types of due notifications in the active
 * lists, calls EnsureSensors when those lists grew, and rewrites the private file
 * notifications.bin. A removal rebuilds both active lists from what remains. TryToSendNotification
 * walks the queue, marks the notifications whose rule and constraints are met, sends them and
 * removes them, while GetNextNotificationTime tells how many seconds to wait before the next
 * check. SaveNotificationQueue and LoadNotificationQueue must keep the same line order.
 */
package com.elravo.fzmobile.context;

import android.content.Context;

import com.elravo.fzmobile.context.NotificationData.NotificationRule;
import com.elravo.fzmobile.context.NotificationData.NotificationType;
import com.elravo.fzmobile.context.constrains.Constrain;
import com.elravo.fzmobile.context.constrains.DaytimeConstrain;
import com.intel.context.item.ContextType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

//###############################################################################
//###################### NOTIFICATIONS QUEUE ###################################
//###############################################################################
public class NotificationQueue {
	private static final Logger logger = Logger.getLogger(StatusBarService.TAG);
	private StatusBarService mService = null;
	
	/**
	 * Distinct constraint types needed by due notifications in the queue; EnsureSensors reads it,
	 * and after a removal it is rebuilt as a whole.
	 */
	public LinkedList<Constrain.ContainType> mActiveContains = new LinkedList<Constrain.ContainType>();
	/**
	 * Distinct rules of due notifications; NR_ON_ACTIVE or NR_ON_DEVICE_USE here keeps the screen
	 * sensor on.
	 */
	public LinkedList<NotificationRule> mActiveRules = new LinkedList<NotificationRule>();
	/**
	 * LoadNotificationQueue replaces this list object, so a reference held across a load points at
	 * the old list.
	 */
	public LinkedList<NotificationData> mNotificationQueue = new LinkedList<NotificationData>();
	
	//####################################
	//################ PUBLIC
	//####################################
	//Constructor
	public NotificationQueue(StatusBarService theService) {
		mService = theService;
	}
	
	//Check if constrain is active
	public synchronized boolean IsContrainActive(Constrain.ContainType theConstrain) {
		return mActiveContains.contains(theConstrain);
	}
	
	//Check if rule is active
	public synchronized boolean IsRuleActive(NotificationRule theRule) {
		return mActiveRules.contains(theRule);
	}
	
	//Add needed rules and constrains to list
	public synchronized boolean AddToActiveConstrainRuleList(NotificationData theNotification) {
		// Returns true only when a new rule or constraint type entered a list, so callers run
		// EnsureSensors just when the sensor set may have changed.
		boolean aAdded = false;
		
		// Send times are epoch seconds, and a notification not yet due adds nothing; one set for
		// now + 60 is first counted by a later TryToSendNotification pass.
		if (theNotification.mSendTime > System.currentTimeMillis() / 1000) {
			logger.log(Level.INFO, "Not added activate constrains: " + theNotification.mSendTime);
			return false;
		}

		if (!mActiveRules.contains(theNotification.mRule)) {
			mActiveRules.push(theNotification.mRule);
			aAdded = true;
		}
		
		// The parsed constraint list is not saved to disk, so a loaded notification gets it here
		// on first use from its mConstrains text.
		if (theNotification.mConstrainsList == null)
			theNotification.mConstrainsList = mService.PrepareConstrains(theNotification.mConstrains);
		
		for (Constrain aConstrain : theNotification.mConstrainsList) 
			if (!mActiveContains.contains(aConstrain.mContainType)) {
				mActiveContains.push(aConstrain.mContainType);
				aAdded = true;
				logger.log(Level.INFO, "Added active constrains: " + aConstrain.mContainType);
			}

		return aAdded;
	}
	
	//Activate needed sensors
	public synchronized void EnsureSensors() {
		// Each sensor is set on or off on every call, so a sensor no longer needed after a removal
		// is turned off rather than left running.
		if (IsRuleActive(NotificationRule.NR_ON_ACTIVE) || IsRuleActive(NotificationRule.NR_ON_DEVICE_USE))
			mService.mSensing.SetCustomSensor("urn:elravo:context:device:screen", true);
		else
			mService.mSensing.SetCustomSensor("urn:elravo:context:device:screen", false);

		// Each constraint type maps to one context type: battery to BATTERY, holiday to DATE,
		// place to PLACE, activity to ACTIVITY_RECOGNITION.
		if (IsContrainActive(Constrain.ContainType.CT_BATTERY))
			mService.mSensing.SetSensor(ContextType.BATTERY, true);
		else
			mService.mSensing.SetSensor(ContextType.BATTERY, false);
		
		if (IsContrainActive(Constrain.ContainType.CT_HOLIDAY))
			mService.mSensing.SetSensor(ContextType.DATE, true);
		else
			mService.mSensing.SetSensor(ContextType.DATE, false);
		
		if (IsContrainActive(Constrain.ContainType.CT_PLACE))
			mService.mSensing.SetSensor(ContextType.PLACE, true);
		else
			mService.mSensing.SetSensor(ContextType.PLACE, false);
		
		if (IsContrainActive(Constrain.ContainType.CT_ACTIVITY))
			mService.mSensing.SetSensor(ContextType.ACTIVITY_RECOGNITION, true);
		else
			mService.mSensing.SetSensor(ContextType.ACTIVITY_RECOGNITION, false);
	}
	
	//Adds notification to notification queue
	public synchronized void AddNotificationToQueue(NotificationData theNotification) {
		// An add is refused only once the size exceeds MAX_QUEUE, so the queue can hold MAX_QUEUE
		// + 1 entries.
		if (mNotificationQueue.size() > StatusBarService.MAX_QUEUE) {
			logger.log(Level.WARNING, "Queue is overlimit");
			return;
		}
		
		// Duplicates are found with contains, which uses NotificationData's equals.
		if (mNotificationQueue.contains(theNotification)) {
			logger.log(Level.WARNING, "Trying to push already existing notification");
			return;
		}
		
		//B variant: non-timed notifications become immediate or timed
		if (mService.GetAB() == 1 && theNotification.mRule != NotificationRule.NR_TIMED) {
			// A send time of 0 turns the notification into an immediate one; any other value makes
			// it timed.
			if (theNotification.mSendTime == 0) 
				theNotification.mRule = NotificationRule.NR_IMMEDIATE;
			else
				theNotification.mRule = NotificationRule.NR_TIMED;
		}
		
		mNotificationQueue.add(theNotification); 
	
		// Raw rules are registered with the sensing layer and the handle is kept in mRuleInst so
		// RemoveNotificationFromQueue can unregister it.
		if (theNotification.mRule == NotificationRule.NR_RAW) {
			logger.log(Level.INFO, "Trying to register rule: " + theNotification.mRuleVal);
			theNotification.mRuleInst = mService.mSensing.RegisterRule(theNotification.mRuleVal);
		}
		
		if (theNotification.mConstrainsList == null)
			theNotification.mConstrainsList = mService.PrepareConstrains(theNotification.mConstrains);
		
		if (AddToActiveConstrainRuleList(theNotification))
			EnsureSensors();

		// The whole queue is rewritten to disk on each add.
		SaveNotificationQueue(mService);
	}
	
	//Remove notification form notification queue
	public synchronized void RemoveNotificationFromQueue(NotificationData theNotification) {

		if (!mNotificationQueue.contains(theNotification)) {
			logger.log(Level.WARNING, "Trying to remove not existing notification");
			return;
		}
		
		// Unregistering before removal stops a raw rule once its notification is gone; clearing
		// the handle keeps it from being unregistered twice.
		if (theNotification.mRuleInst != null) {
			ContextSensing.UnregisterRule(theNotification.mRuleInst);
			theNotification.mRuleInst = null;
			logger.log(Level.INFO, "Unregistered push rule");
		}
		
		mNotificationQueue.remove(theNotification);
		// The active lists hold only membership, not counts, so they are rebuilt from the
		// remaining notifications; a type still used by another due notification comes back and
		// the rest drop out.
		mActiveContains.clear();
		mActiveRules.clear();
		
		//Fill contrains after removing one of notifications
		for (NotificationData aData : mNotificationQueue) 
			AddToActiveConstrainRuleList(aData);
	
		// Runs even when nothing changed, turning off sensors whose types dropped out.
		EnsureSensors();
		SaveNotificationQueue(mService);
	}

	//Remove notification by type
	public void RemoveNotificationFromQueueByType(NotificationType theType) {
		// Only the first notification of the type is removed; the break also ends the loop right
		// after the list changed under the iterator.
		for (NotificationData aNotif : mNotificationQueue) {
			if (aNotif.mType == theType) {
				
				RemoveNotificationFromQueue(aNotif);
				// Statistics code 5 is sent, the same code used for expired notifications.
				mService.mStatistics.SendStats(aNotif.mPID, 5, aNotif.mRule.ordinal(), aNotif.mPromo);

				break;
			}
		}
	}

	
	//Saves notifications queue to phone
	public void SaveNotificationQueue(Context theContext) {
		BufferedWriter aWriter = null;
		try {
			// MODE_PRIVATE writes to app-private storage and replaces any earlier file.
			aWriter = new BufferedWriter(new OutputStreamWriter(theContext.openFileOutput("notifications.bin", 
					Context.MODE_PRIVATE), Charset.forName("UTF-8").newEncoder()));
			
			// write(int) writes one character whose code is the value, so magic, version and count
			// each take one character, and LoadNotificationQueue reads them back with read().
			aWriter.write(StatusBarService.MAGIC);
			aWriter.write(StatusBarService.VERSION);
			aWriter.write(mNotificationQueue.size());
			
			int aSavedCount = 0;
			for (NotificationData aNotif : mNotificationQueue) {
				// Each entry is 16 lines in this fixed order; LoadNotificationQueue reads them in
				// the same order, so adding or moving a field needs the same change there.
				aWriter.write(aNotif.mText);
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mRule.ordinal()));
				aWriter.newLine();
				aWriter.write(aNotif.mRuleRaw);
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mType.ordinal()));
				aWriter.newLine();
				aWriter.write(aNotif.mExtras);
				aWriter.newLine();
				aWriter.write(Long.toString(aNotif.mSendTime));
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mPriority));
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mPID));
				aWriter.newLine();
				aWriter.write(aNotif.mPromo);
				aWriter.newLine();
				aWriter.write(aNotif.mConstrains);
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mStackID));
				aWriter.newLine();
				aWriter.write(Long.toString(aNotif.mExprireTime));
				aWriter.newLine();
				aWriter.write(aNotif.mRuleVal);
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mAndroidPriority));
				aWriter.newLine();
				aWriter.write(Integer.toString(aNotif.mNumber));
				aWriter.newLine();
				aWriter.write(aNotif.mIcon);
				aWriter.newLine();
				
				aSavedCount++;
			}
			
			logger.log(Level.INFO, "Saved notification queue: " + aSavedCount);
			aWriter.close();
		} catch (Exception ex) {
			// Errors are only logged; the in-memory queue is unchanged and the file may be partly
			// written.
			logger.log(Level.WARNING, "Can't save notification queue: " + ex.toString());
		} finally {
			try { if (aWriter != null) aWriter.close(); } catch (Exception ex) {}
		}
	}
	
	//Load notification queue form phone
	public void LoadNotificationQueue(Context theContext) {
		BufferedReader aReader = null;
		try {
			// The queue is emptied first, so with no context, a wrong magic or version, or a read
			// error it starts empty or holds only the entries read so far.
			mNotificationQueue = new LinkedList<NotificationData>();
			if (theContext == null) {
				logger.log(Level.WARNING, "Can't read notifications - no context");
				return;
			}

			FileInputStream aFile = theContext.openFileInput("notifications.bin");
			if (aFile == null) {
				logger.log(Level.WARNING, "Can't read notifications - can't open file");
				return;
			}
			
			aReader = new BufferedReader(new InputStreamReader(aFile, Charset.forName("UTF-8").newDecoder()));
			int aMagic = aReader.read();
			if (aMagic != StatusBarService.MAGIC) {
				logger.log(Level.WARNING, "Can't read notification queue - wrong magic");
				return;
			}
			
			int aVersion = aReader.read();
			if (aVersion != StatusBarService.VERSION) {
				logger.log(Level.WARNING, "Can't read notification queue - wrong version");
				return;
			}
				
			// The count is a single character whose code is the number of entries.
			int aCount = aReader.read();

			String aText;
			String aRule;
			String aRuleRaw;
			String aType;
			String aExtras;
			String aSendTime;
			String aPriority;
			String aPID;
			String aPromo;
			String aConstrains;
			String aStackID;
			String aExpireTime;
			String aRuleVal;
			String aAndroidPriority;
			String aNumber;
			String aIcon;
			
			logger.log(Level.INFO, "Reading queue with " + aCount + " entities");
			for (int i = 0; i < aCount; i++) {
				aText = aReader.readLine();
				aRule = aReader.readLine();
				aRuleRaw = aReader.readLine();
				aType = aReader.readLine();
				aExtras = aReader.readLine();
				aSendTime = aReader.readLine();
				aPriority = aReader.readLine();
				aPID = aReader.readLine();
				aPromo = aReader.readLine();
				aConstrains = aReader.readLine();
				aStackID = aReader.readLine();
				aExpireTime = aReader.readLine();
				aRuleVal = aReader.readLine();
				aAndroidPriority = aReader.readLine();
				aNumber = aReader.readLine();
				aIcon = aReader.readLine();
				
				// mRuleInst and mConstrainsList are left unset here, so raw rules are not
				// registered again by a load.
				NotificationData aData = new NotificationData(mService.GetPID());
				aData.mText = aText;
				// Enums are restored from stored ordinals, so reordering NotificationRule or
				// NotificationType changes what saved files mean.
				aData.mRule = NotificationRule.values()[Integer.parseInt(aRule)];
				aData.mRuleRaw = aRuleRaw;
				aData.mType = NotificationType.values()[Integer.parseInt(aType)];
				aData.mExtras = aExtras; 
				aData.mSendTime = Long.parseLong(aSendTime);
				aData.mPriority = Integer.parseInt(aPriority);
				aData.mPID = Integer.parseInt(aPID);
				aData.mPromo = aPromo;
				aData.mConstrains = aConstrains;
				aData.mStackID = Integer.parseInt(aStackID);
				aData.mExprireTime = Long.parseLong(aExpireTime);
				aData.mRuleVal = aRuleVal;
				aData.mAndroidPriority = Integer.parseInt(aAndroidPriority);
				aData.mNumber = Integer.parseInt(aNumber);
				aData.mIcon = aIcon;
				
				// push adds at the head, so entries A, B, C in the file come back as C, B, A.
				mNotificationQueue.push(aData);
			}

			logger.log(Level.INFO, "Readed queue with " + mNotificationQueue.size() + " entities");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Can't load notification queue: " + ex.toString());
			ex.printStackTrace();
		} finally {
			try { if (aReader != null) aReader.close(); } catch (Exception ex) {}
		}
	}
	
	//Get time, when next notification will happen
	public int GetNextNotificationTime() {
		NotificationData aNearest = null;
		
		// Integer.MAX_VALUE stands for no pending device-use check.
		long aTimeActiveCheck = Integer.MAX_VALUE;

		for (NotificationData aNotif : mNotificationQueue)  {
			// Candidates have a send time or an immediate rule; a past send time is kept only for
			// timed rules, so an immediate one with time 0 is skipped and an overdue timed one
			// yields a negative wait.
			if (aNotif.mSendTime != 0 || aNotif.mRule == NotificationRule.NR_IMMEDIATE) {
				if (!mService.ContrainsOK(aNotif)) 
					continue;
				
				if (aNotif.mSendTime < System.currentTimeMillis() / 1000) 
					if (aNotif.mRule != NotificationRule.NR_TIMED)
						continue;
				
				// The earliest send time wins, and ties keep the first one found.
				if (aNearest == null) 
					aNearest = aNotif;
				else
					if (aNotif.mSendTime < aNearest.mSendTime)
						aNearest = aNotif;
			}

			if (aNotif.mActivateCount > 0) {
				if (mService.ContrainsOK(aNotif)) {
					// Time left to the next device-use check is DEVICE_ACTIVE_DELTA minus the
					// seconds since the last check, at least 1; a delta of 300 checked 120 s ago
					// gives 180, and one checked 400 s ago gives 1.
					long aDelta =  StatusBarService.DEVICE_ACTIVE_DELTA - (mService.mStatistics.GetUTCTimestamp() - aNotif.mActivateCheckTime);
					if (aDelta <= 0) aDelta = 1;

					if (aTimeActiveCheck > aDelta) aTimeActiveCheck = aDelta;
				}
			}
		}
		
		// The result is never later than the next daytime change or the nearest device-use check.
		int aDaytimeChange = DaytimeConstrain.GetTimeToChange();
		if (aTimeActiveCheck > 0 && aDaytimeChange > aTimeActiveCheck)
			aDaytimeChange = (int) aTimeActiveCheck;


		int aTimetill;
		if (aNearest != null) {
			// Seconds from now to the send time; the smaller of this and the daytime or check
			// limit is returned, so 50 against 600 gives 50.
			aTimetill = (int)(aNearest.mSendTime - System.currentTimeMillis() / 1000);
			if (aTimetill < aDaytimeChange) 
				return aTimetill;
			return aDaytimeChange;	
		} else {
			return aDaytimeChange;
		}
	}
	
	//Sends notifications if it can
	public void TryToSendNotification() {
		NotificationData aNotificationToSend = null;
		LinkedList<NotificationData> aCanSend = new LinkedList<NotificationData>();
		//Iterate over a copy, expired notifications are removed from the queue inside the loop
		for (NotificationData aNotif : new LinkedList<NotificationData>(mNotificationQueue))  {
			// When sensing reports -1, context rules become plain immediate or timed ones, the
			// same mapping as the B variant in AddNotificationToQueue.
			if (mService.mSensing.IsAvailable() == -1) {
				if (aNotif.mSendTime == 0) 
					aNotif.mRule = NotificationRule.NR_IMMEDIATE;
				else
					aNotif.mRule = NotificationRule.NR_TIMED;
			}
			
			// An expiry of 0 means none; otherwise an expired notification reports code 5 and is
			// dropped without being sent.
			if (aNotif.mExprireTime != 0 && aNotif.mExprireTime <= mService.mStatistics.GetUTCTimestamp()) {
				mService.mStatistics.SendStats(aNotif.mPID, 5, aNotif.mRule.ordinal(), aNotif.mPromo); 
				RemoveNotificationFromQueue(aNotif);
				logger.log(Level.INFO, "Removed expired notification " + aNotif.mPID);
				continue;
			}
			
			if (aNotif.mSendTime > System.currentTimeMillis() / 1000) 
				continue;

			// Registers this now-due notification's rule and constraints, starting any sensors it
			// needs.
			if (AddToActiveConstrainRuleList(aNotif))
				EnsureSensors();

			// Timed and immediate notifications trigger as soon as they are due and their
			// constraints hold.
			if (aNotif.mRule == NotificationRule.NR_TIMED || aNotif.mRule == NotificationRule.NR_IMMEDIATE)
				if (mService.ContrainsOK(aNotif)) 
					aNotif.mTriggered = true;

			if (aNotif.mRule == NotificationRule.NR_ON_DEVICE_USE)
				if (aNotif.mActivateCount > 0) {
					// Device use is sampled at most once per DEVICE_ACTIVE_DELTA; each active
					// sample raises the count, and the rule triggers when the count reaches the
					// number in mRuleVal, or 10 if that is not a number.
					long aDelta = mService.mStatistics.GetUTCTimestamp() - aNotif.mActivateCheckTime;
					logger.log(Level.INFO, "Checking device use rule, delta: " + aDelta);
					if (aDelta >= StatusBarService.DEVICE_ACTIVE_DELTA) {

						if (mService.IsDeviceActive()) {
							aNotif.mActivateCheckTime = mService.mStatistics.GetUTCTimestamp();
							aNotif.mActivateCount++;
							int aActivateCount = 10;
							try {
								aActivateCount = Integer.parseInt(aNotif.mRuleVal);
							} catch (Exception ex) {}
							logger.log(Level.INFO, "Activated count: " + aNotif.mActivateCount + "/" + aActivateCount);
							if (aNotif.mActivateCount >= aActivateCount) 
								aNotif.mTriggered = true;
						} else {
							logger.log(Level.WARNING, "Deactivated device, sleeping");
							// An inactive device resets the count to 0, and this branch then skips
							// the notification while the count stays 0.
							aNotif.mActivateCount = 0;
						}
					}
				}

			if (aNotif.mTriggered) 
				aCanSend.push(aNotif);


		}

		logger.log(Level.INFO, "Found " + aCanSend.size() + " from " + mNotificationQueue.size() + " notifications to send");
		
		// aCanSend was filled with push, so it is in reverse queue order.
		for (NotificationData aNotif : aCanSend) {
			// Priority 0 notifications are all sent at once; among the rest only the one with the
			// lowest priority value is sent, the first found winning ties.
			if (aNotif.mPriority == 0) {
				mService.SendNotification(aNotif);
				continue;
			}
			if (aNotificationToSend == null) {
				aNotificationToSend = aNotif;
				continue;
			}
			
			if (aNotificationToSend.mPriority > aNotif.mPriority) {
				aNotificationToSend = aNotif;
			}
		}
		
		mService.SendNotification(aNotificationToSend);
		

		// Every triggered notification leaves the queue, including nonzero-priority ones that were
		// not chosen; server notifications whose mSent is still false report code 4.
		for (NotificationData aNotif : aCanSend) { 
			RemoveNotificationFromQueue(aNotif);
			
			if (!aNotif.mSent && aNotif.mType == NotificationData.NotificationType.NT_SERVER) 
				mService.mStatistics.SendStats(aNotif.mPID, 4, aNotif.mRule.ordinal(), aNotif.mPromo);
		}
	}
	
};
