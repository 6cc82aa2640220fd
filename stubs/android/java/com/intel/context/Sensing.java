package com.intel.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elravo.screenenabledprovider.ScreenEnabled;
import com.intel.context.item.Battery;
import com.intel.context.item.ContextType;
import com.intel.context.item.Item;
import com.intel.context.item.cloud.Date;
import com.intel.context.sensing.ContextTypeListener;
import com.intel.context.sensing.InitCallback;
import com.intel.context.sensing.SensingEvent;
import com.intel.context.sensing.SensingStatusListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Intel Context SDK's sensing service, which can't be had here. It senses from
 * the device itself: the battery from ACTION_BATTERY_CHANGED, the date from the clock (weekends are
 * holidays) and ACTION_DATE_CHANGED, and a custom type (the app's screen provider, ScreenEnabled)
 * when ACTION_SCREEN_ON comes. Place, activity and the terminal's face have no source here. Items go
 * to the type's listener and to the active rules.
 */
public class Sensing {
	private final Context mContext;
	private final SensingStatusListener mStatusListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, ContextTypeListener> mListeners = new HashMap<String, ContextTypeListener>();
	private final Map<String, BroadcastReceiver> mReceivers = new HashMap<String, BroadcastReceiver>();

	public Sensing(Context theContext, SensingStatusListener theStatusListener) {
		mContext = theContext;
		mStatusListener = theStatusListener;
	}

	/**
	 * In this stub, start never fails: once the main thread runs the posted task, it always marks
	 * Auth as inited and reports success, and it never calls onError. The real SDK's start can
	 * fail and report the error through onError.
	 */
	public void start(final InitCallback theCallback) {
		mHandler.post(new Runnable() {
			public void run() {
				Auth.sInit = true;
				mStatusListener.onEvent(new SensingEvent("Sensing started"));
				theCallback.onSuccess();
			}
		});
	}

	public void enableSensing(ContextType theType, Bundle theOptions) {
		enableSensing(theType.name(), theOptions);
	}

	public synchronized void enableSensing(final String theType, Bundle theOptions) {
		if (mReceivers.containsKey(theType))
			return;
		IntentFilter aFilter = new IntentFilter();
		if (theType.equals(ContextType.BATTERY.name())) {
			aFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		} else if (theType.equals(ContextType.DATE.name())) {
			aFilter.addAction(Intent.ACTION_DATE_CHANGED);
			mHandler.post(new Runnable() {
				public void run() {
					deliver(theType, today());
				}
			});
		} else if (!isKnownType(theType)) {
			aFilter.addAction(Intent.ACTION_SCREEN_ON);
		} else {
			return;
		}
		BroadcastReceiver aReceiver = new BroadcastReceiver() {
			public void onReceive(Context theContext, Intent theIntent) {
				String aAction = theIntent.getAction();
				final Item aItem;
				if (Intent.ACTION_BATTERY_CHANGED.equals(aAction)) {
					int aScale = theIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					aItem = new Battery(theIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / aScale,
							theIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
				} else if (Intent.ACTION_DATE_CHANGED.equals(aAction)) {
					aItem = today();
				} else {
					aItem = new ScreenEnabled(theType, true);
				}
				mHandler.post(new Runnable() {
					public void run() {
						deliver(theType, aItem);
					}
				});
			}
		};
		mReceivers.put(theType, aReceiver);
		mContext.registerReceiver(aReceiver, aFilter);
	}

	public void disableSensing(ContextType theType) {
		disableSensing(theType.name());
	}

	public synchronized void disableSensing(String theType) {
		BroadcastReceiver aReceiver = mReceivers.remove(theType);
		if (aReceiver != null)
			mContext.unregisterReceiver(aReceiver);
		mListeners.remove(theType);
	}

	public void addContextTypeListener(ContextType theType, ContextTypeListener theListener) {
		addContextTypeListener(theType.name(), theListener);
	}

	public synchronized void addContextTypeListener(String theType, ContextTypeListener theListener) {
		mListeners.put(theType, theListener);
	}

	private void deliver(String theType, Item theItem) {
		ContextTypeListener aListener;
		synchronized (this) {
			aListener = mListeners.get(theType);
		}
		if (aListener != null)
			aListener.onReceive(theItem);
		Rule.onItem(mContext, theItem);
	}

	private static Date today() {
		int aDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		return new Date(aDay == Calendar.SATURDAY || aDay == Calendar.SUNDAY);
	}

	private static boolean isKnownType(String theType) {
		for (ContextType aType : ContextType.values())
			if (aType.name().equals(theType))
				return true;
		return false;
	}
}
