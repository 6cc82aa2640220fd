/*
 * Runs the local and push notification queue as a started service. onCreate loads the stored
 * statistics and queue, starts context sensing and authorization, and only then starts a worker
 * thread running run(). That loop, under the queue's lock, sends whatever is due and asks how long
 * until the next notification. It then sends pending statistics and sleeps for that time unless
 * woken. onStartCommand, the sensing callbacks and onDestroy all change the queue or the running
 * flag and then call WakeNotificationThread, so the worker re-checks at once instead of sleeping
 * out its wait.
 */
package com.elravo.fzmobile.context;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.elravo.fzmobile.context.NotificationData.NotificationRule;
import com.elravo.fzmobile.context.NotificationData.NotificationType;
import com.elravo.fzmobile.context.constrains.ActivityConstrain;
import com.elravo.fzmobile.context.constrains.BatteryConstrain;
import com.elravo.fzmobile.context.constrains.Constrain;
import com.elravo.fzmobile.context.constrains.DaytimeConstrain;
import com.elravo.fzmobile.context.constrains.HolidayConstrain;
import com.elravo.fzmobile.context.constrains.PlaceConstrain;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.IoHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the context-aware notification queue and its statistics. A worker thread sends what is due
 * and sleeps until the next notification time or until woken.
 */
public class StatusBarService extends Service implements Runnable {
	public static final String TAG = "StatusBarService";
	private static final Logger logger = Logger.getLogger(TAG);

	// Placeholders for the context server's client registration
	public static final String AUTH_AUDIENCE_SCOPE = "audience:server:client_id:CLIENT_ID";
	public static final String CLIENT_ID = "CLIENT_ID";
	public static final String CLIENT_SECRET = "CLIENT_SECRET";
	public static final String REDIRECT_URL = "urn:ietf:wg:oauth:2.0:oob";

	public static final int MAX_QUEUE = 50;
	public static final char MAGIC = 'N';
	public static final char VERSION = '1';
	public static final long DEVICE_ACTIVE_DELTA = 300;
	public static final String BASE_SERVER = "http://pushstats.example/";

	/**
	 * Static, so it is shared by every instance; SendNotification tells it about each notification
	 * actually shown.
	 */
	public static StatusBarListener mListener = null;

	public ContextSensing mSensing;
	public PushStatistics mStatistics;
	public NotificationQueue mQueue;
	private Thread mWorker;
	/**
	 * Volatile because onDestroy clears it on the main thread while the worker reads it in its
	 * loop.
	 */
	private volatile boolean mRunning;
	/**
	 * Guarded by this object's monitor. It is set by WakeNotificationThread and cleared by the
	 * worker after each wait, so a wake that comes while the worker is still sending is not lost:
	 * the next wait is skipped.
	 */
	private boolean mWoken = false;

	/**
	 * Stored as "1" or "0". SendNotification reads it with a default of "1", so local
	 * notifications are shown until this is called with false.
	 */
	public static void SetLocalAllowed(Context theContext, boolean theAllowed) {
		IoHelper.setProperty(theContext, "localNotificationsAllowed", theAllowed ? "1" : "0");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Statistics and the queue are loaded before the worker starts, because run() uses both on
		// its first pass.
		mStatistics = new PushStatistics(this);
		mStatistics.LoadStatsQueue(this);
		mQueue = new NotificationQueue(this);
		mQueue.LoadNotificationQueue(this);
		mSensing = new ContextSensing(this);
		new Authorize(this);
		// Set before the thread starts so the loop's first check sees it as true.
		mRunning = true;
		mWorker = new Thread(this);
		mWorker.start();
	}

	@Override
	public int onStartCommand(Intent theIntent, int theFlags, int theStartId) {
		// START_STICKY restarts can deliver a null intent, and intents without "text" are ignored.
		if (theIntent != null && theIntent.hasExtra("text")) {
			Bundle aExtras = theIntent.getExtras();
			// A "pid" extra is used as given; otherwise GetPID hands out the next number from the
			// stored counter.
			NotificationData aData = new NotificationData(aExtras.containsKey("pid") ? aExtras.getInt("pid") : GetPID());
			aData.mText = aExtras.getString("text", aData.mText);
			// The "rule" and "type" extras are enum ordinals; an ordinal outside the enum's range
			// throws here. Every other getter defaults to what the NotificationData constructor
			// already set, so missing extras keep those values.
			aData.mRule = NotificationRule.values()[aExtras.getInt("rule", aData.mRule.ordinal())];
			aData.mRuleRaw = aExtras.getString("ruleRaw", aData.mRuleRaw);
			aData.mType = NotificationType.values()[aExtras.getInt("type", aData.mType.ordinal())];
			aData.mExtras = aExtras.getString("extras", aData.mExtras);
			aData.mSendTime = aExtras.getLong("sendTime", aData.mSendTime);
			aData.mPriority = aExtras.getInt("priority", aData.mPriority);
			aData.mPromo = aExtras.getString("promo", aData.mPromo);
			aData.mConstrains = aExtras.getString("constrains", aData.mConstrains);
			aData.mStackID = aExtras.getInt("stackID", aData.mStackID);
			aData.mExprireTime = aExtras.getLong("expireTime", aData.mExprireTime);
			aData.mRuleVal = aExtras.getString("ruleVal", aData.mRuleVal);
			aData.mAndroidPriority = aExtras.getInt("androidPriority", aData.mAndroidPriority);
			aData.mNumber = aExtras.getInt("number", aData.mNumber);
			aData.mIcon = aExtras.getString("icon", aData.mIcon);
			// The notification is added on the main thread; waking the worker makes it recompute
			// its wait with the new entry included.
			mQueue.AddNotificationToQueue(aData);
			WakeNotificationThread();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared before the wake so the loop exits after finishing its current pass rather than
		// sleeping again.
		mRunning = false;
		WakeNotificationThread();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent theIntent) {
		return null;
	}

	public void run() {
		while (mRunning) {
			// Notifications are added from the main thread, under the queue's own lock: the worker reads the queue only under it
			int aWait;
			synchronized (mQueue) {
				mQueue.TryToSendNotification();
				// The wait is never below one second. For example, a next time of 0 or -5 gives
				// aWait 1, so wait(1000) is called and never wait(0), which would wait until
				// notified.
				aWait = Math.max(mQueue.GetNextNotificationTime(), 1);
			}
			mStatistics.TryToSendStats();
			logger.log(Level.INFO, "Next notification check in " + aWait);
			synchronized (this) {
				try {
					// Skips the sleep when a wake arrived during the send pass or the service is
					// stopping.
					if (!mWoken && mRunning)
						wait(aWait * 1000L);
				} catch (InterruptedException ex) {
				}
				// An interrupt just ends the sleep; the loop then checks mRunning again.
				mWoken = false;
			}
		}
	}

	/**
	 * Synchronized on this, the same monitor run() waits on, so notifyAll reaches the sleeping
	 * worker.
	 */
	public synchronized void WakeNotificationThread() {
		mWoken = true;
		notifyAll();
	}

	/**
	 * Parses a comma-separated list, where a leading "!" negates a name. For example, "Morning,
	 * !Holiday" gives a DaytimeConstrain for Morning and a HolidayConstrain with mNot true.
	 * Entries that are empty after trimming, such as a lone "!", are skipped. Names outside the
	 * known sets become a generic CT_UNKNOWN Constrain.
	 */
	public LinkedList<Constrain> PrepareConstrains(String theConstrains) {
		LinkedList<Constrain> aList = new LinkedList<Constrain>();
		for (String aName : theConstrains.split(",")) {
			aName = aName.trim();
			boolean aNot = aName.startsWith("!");
			if (aNot)
				aName = aName.substring(1);
			if (aName.length() == 0)
				continue;

			Constrain aConstrain;
			if (Arrays.asList("Morning", "Day", "Evening", "Night").contains(aName))
				aConstrain = new DaytimeConstrain(aName, mSensing);
			else if (Arrays.asList("ChargedBattery", "ChargingBattery").contains(aName))
				aConstrain = new BatteryConstrain(aName, mSensing);
			else if (aName.equals("Holiday"))
				aConstrain = new HolidayConstrain(aName, mSensing);
			else if (Arrays.asList("Home", "Work").contains(aName))
				aConstrain = new PlaceConstrain(aName, mSensing);
			else if (Arrays.asList("Sedentary", "Walking", "Running", "Biking", "InCar", "InTrain").contains(aName))
				aConstrain = new ActivityConstrain(aName, mSensing);
			else
				aConstrain = new Constrain(aName, mSensing, Constrain.ContainType.CT_UNKNOWN);
			aConstrain.mNot = aNot;
			aList.add(aConstrain);
		}
		return aList;
	}

	/**
	 * Parses the constraint string once and caches the list on the notification. A plain
	 * constraint fails when not met, and a negated one fails when met. An empty list passes.
	 */
	public boolean ContrainsOK(NotificationData theNotification) {
		if (theNotification.mConstrainsList == null)
			theNotification.mConstrainsList = PrepareConstrains(theNotification.mConstrains);
		for (Constrain aConstrain : theNotification.mConstrainsList)
			if (aConstrain.Meets() == aConstrain.mNot)
				return false;
		return true;
	}

	/**
	 * On first use it stores a random 0 or 1 under notificationsAB; every later call returns that
	 * stored value.
	 */
	public int GetAB() {
		if (IoHelper.getProperty(this, "notificationsAB", "").length() == 0)
			IoHelper.setProperty(this, "notificationsAB", Integer.toString(new Random().nextInt(2)));
		return Integer.parseInt(IoHelper.getProperty(this, "notificationsAB", "0"));
	}

	/**
	 * Synchronized so that concurrent callers never read the same counter. The stored value is
	 * incremented and written back, so the very first call returns 1.
	 */
	public synchronized int GetPID() {
		int aPID = Integer.parseInt(IoHelper.getProperty(this, "notificationsPID", "0")) + 1;
		IoHelper.setProperty(this, "notificationsPID", Integer.toString(aPID));
		return aPID;
	}

	public String GetGUID() {
		return IoHelper.getProperty(this, "inGamePlayerId", "");
	}

	public String GetAPID() {
		return PushRegistrar.getRegistrationId(this);
	}

	public boolean IsDeviceActive() {
		return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	/**
	 * Local types are dropped while local notifications are switched off. The page extras ride on
	 * the app's launch intent. mStackID is both the notification id and the pending intent's
	 * request code, so a notification with the same stack id replaces the shown one, and
	 * FLAG_UPDATE_CURRENT refreshes its extras.
	 */
	public void SendNotification(NotificationData theNotification) {
		if (theNotification == null)
			return;
		if ((theNotification.mType == NotificationType.NT_LOCAL || theNotification.mType == NotificationType.NT_LOCAL_24H)
				&& IoHelper.getProperty(this, "localNotificationsAllowed", "1").equals("0")) {
			logger.log(Level.INFO, "Local notifications are off, not showing " + theNotification.mPID);
			return;
		}

		Intent aIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		aIntent.putExtra("extras", theNotification.mExtras);
		// The icon is looked up by name among the drawables; 0 means no match, so the app's own
		// icon is used.
		int aIcon = getResources().getIdentifier(theNotification.mIcon, "drawable", getPackageName());
		Notification aNotification = new Notification.Builder(this)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(theNotification.mText)
				.setSmallIcon(aIcon != 0 ? aIcon : getApplicationInfo().icon)
				.setNumber(theNotification.mNumber)
				.setPriority(theNotification.mAndroidPriority)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, theNotification.mStackID, aIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(theNotification.mStackID, aNotification);

		// The notification is marked sent and reported to statistics with its pid, rule ordinal
		// and promo before the listener is told.
		theNotification.mSent = true;
		mStatistics.SendStats(theNotification.mPID, 2, theNotification.mRule.ordinal(), theNotification.mPromo);
		if (mListener != null)
			mListener.OnNotificationShow(this, theNotification);
	}

	public void AuthCompleted() {
		logger.log(Level.INFO, "Authorization finished");
		WakeNotificationThread();
	}

	public void OnRuleActivated(String theRule) {
		long aNow = System.currentTimeMillis() / 1000;
		// Iterates a copy so that queue changes during the loop cannot break iteration. Only
		// NR_RAW entries whose rule value matches, whose send time has passed and whose
		// constraints hold are triggered.
		for (NotificationData aNotif : new LinkedList<NotificationData>(mQueue.mNotificationQueue))
			if (aNotif.mRule == NotificationRule.NR_RAW && aNotif.mRuleVal.equals(theRule) && aNotif.mSendTime <= aNow && ContrainsOK(aNotif))
				aNotif.mTriggered = true;
		WakeNotificationThread();
	}

	public void OnDeviceActivated() {
		long aNow = System.currentTimeMillis() / 1000;
		for (NotificationData aNotif : new LinkedList<NotificationData>(mQueue.mNotificationQueue)) {
			if (aNotif.mSendTime > aNow)
				continue;
			if (aNotif.mRule == NotificationRule.NR_ON_ACTIVE && ContrainsOK(aNotif))
				aNotif.mTriggered = true;
			// For NR_ON_DEVICE_USE, only the first activation is recorded: the count goes from 0
			// to 1 and the check time is stamped once.
			if (aNotif.mRule == NotificationRule.NR_ON_DEVICE_USE && aNotif.mActivateCount == 0) {
				aNotif.mActivateCount = 1;
				aNotif.mActivateCheckTime = mStatistics.GetUTCTimestamp();
			}
		}
		WakeNotificationThread();
	}

	public void OnDeviceChangeState(Constrain.ContainType theType) {
		logger.log(Level.INFO, "Device state changed: " + theType);
		WakeNotificationThread();
	}

	/**
	 * Registers each raw rule with sensing once; entries that already hold an instance are
	 * skipped.
	 */
	public void RegisterRules() {
		for (NotificationData aNotif : new LinkedList<NotificationData>(mQueue.mNotificationQueue))
			if (aNotif.mRule == NotificationRule.NR_RAW && aNotif.mRuleInst == null)
				aNotif.mRuleInst = mSensing.RegisterRule(aNotif.mRuleVal);
	}
}
