/*
 * Connects the game activity to the fzmobile SDK, but only when the installed version code is at
 * least 6000 and the offer_type setting equals 1. In that case the constructor starts and binds
 * FzService, creates an FzView that reports back to this object, and copies the push registration
 * id into the apid2 setting. The game's calls for level, support id, payments, showing, lifecycle,
 * keys and activity results go to the view or its controller. SDK callbacks go back into SDLMain
 * as bonuses, pause events and an event-count flag. Most forwarding methods check fzView first, so
 * they do nothing when setup was skipped.
 */
package com.elravo.mycountry2020;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.context.NotificationData.NotificationRule;
import com.elravo.fzmobile.context.NotificationData.NotificationType;
import com.elravo.fzmobile.context.StatusBarService;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.gcm.GCMRegistrar;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;

public class FunHelper implements FzObserver 
{	
	/**
	 * Returns false when the version code is below 6000. If the package lookup throws, the version
	 * check is skipped and only the offer_type setting decides, which must equal 1.
	 */
	public boolean CanStartFun()
	{
		boolean result = false;
		try 
		{
			PackageInfo pInfo;
			pInfo = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0);
			if (pInfo.versionCode < 6000) return false;
		} 
		catch (Exception e) {}
		
			if (SDLMain.GetSetting_Int("offer_type","",1) == 1) result = true;
		
		return result;
	}
	
	/**
	 * The order matters here: activity and provider are assigned before startService, which reads
	 * both. When CanStartFun is false every field stays null and serviceActive stays false, so the
	 * null checks elsewhere turn the helper into a no-op.
	 */
	public FunHelper(SDLActivity theActivity)
	{	
		if (CanStartFun())
		{
			IntLog.d("FUNZAY","Initing");
			serviceActive = false;
			activity = theActivity;
			provider = new FunValuesProvider();
			startService();
	
			fzView = new FzView(SDLActivity.mSingleton);
			if (fzView != null)
				fzView.addObserver(this);
			else
				IntLog.d("FUNZAY","View is null");
			
			IntLog.d("FUNZAY","Inited!");
			String regId = GCMRegistrar.getRegistrationId(theActivity);
			IntLog.d("FUNZAY","Current registrat id: "+regId);
			SDLMain.SetSetting_String("apid2", "", regId);
		}		
		else
		IntLog.d("FUNZAY","No show!");
	}
	
	/**
	 * Only records the choice under notif_enabled. Unlike the other setters, it works whether or
	 * not the view exists.
	 */
	public void SetNotificationEnabled(boolean theEnabled)
	{
		SDLMain.SetSetting_Int("notif_enabled", "pushset", theEnabled ? 1 : 0);
	}
	
	public void SetPushNotif(boolean theEnabled)
	{
		if (fzView != null)
		{
			IntLog.d("FUNZAY","Set push notif: "+theEnabled);
			// Controller notifications are always switched off here; only pushes follow
			// theEnabled.
			fzView.getController().setNotificationsAllowed(false);
			fzView.getController().setPushesAllowed(theEnabled);
		}
	}
	
	public void SetLevel(int theLevel)
	{
		if (fzView != null)
		{
			// The level is also kept in the provider, so getPlayerLevel reports the same value the
			// controller receives.
			provider.mLevel = theLevel;
			IntLog.d("FUNZAY","Set level: "+theLevel);
			fzView.getController().setPlayerLevel(theLevel);
		}
	}
	
	public void SetSupportID(String theSupport)
	{
		if (fzView != null)
		{
			IntLog.d("FUNZAY","Set support id: "+theSupport);
			fzView.getController().setSupportId(theSupport);
		}
	}
	
	public void SavePayment(String productId, String isoCurrency, Double summ, String subjectCurrency, Double amount)
	{
		if (fzView != null)
		{
			IntLog.d("FUNZAY","Save payment: "+productId);
			fzView.getController().savePayment(productId, isoCurrency, summ, subjectCurrency, amount);
		}
	}
	
	public void PushView()
	{
		if (fzView != null)
		{
			IntLog.d("FUNZAY","Push view!");
			// Views may only be changed on the UI thread. The follow-up steps run in the same
			// Runnable, so they happen after the view is attached.
			SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                public void run() 
                {
                	SDLActivity.mSingleton.addContentView(fzView,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                       ViewGroup.LayoutParams.MATCH_PARENT));
                	int count = fzView.getController().getNumberOfEvents();
                	// Sets flag 1004 to the current event count; onEventsCountChange updates it
                	// later.
                	SDLMain.mcSetFlag(1004, count);
                	// The GUID and the level each have their own try block, so a failure reading
                	// one does not stop the other.
                	try
                	{
                		String guid = SDLActivity.mSingleton.getGUID();
                		if ((guid != null) && (!guid.equals("")))                	
                			SetSupportID(guid);
                	}
                	catch (Exception ex) {};
                	
                	try
                	{
                		// Reads MC_level from the MyCountry_level preferences. A value of 0 means
                		// nothing was saved, and it is not forwarded.
                		int level = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).getInt("MC_level", 0);
                		if (level > 0)
                			SetLevel(level);
                	}
                	catch (Exception ex) {};
                }
			});
		}
	}
	
	public void ShowSupport()
	{
		if (fzView != null)
		{
			IntLog.d("FUNZAY","Show funzay for support");
			try
			{
				fzView.getController().showFunzay(Constants.Location.PAGE_SUPPORT_NEW);
			}
			catch (Exception ex)
			{
				IntLog.d("FUNZAY","Show failed with exception: "+ex);
			}
		}
	}
	
	/**
	 * Returns true whenever the view exists, even if showFunzay threw; it returns false only when
	 * setup was skipped.
	 */
	public boolean ShowFunzay()
	{
		boolean result = false;
		if (fzView != null)
		{
			IntLog.d("FUNZAY","Show funzay");
			try
			{
				fzView.getController().showFunzay(Constants.Location.PAGE_EMPTY);
			}
			catch (Exception ex)
			{
				IntLog.d("FUNZAY","Show failed with exception: "+ex);
			}
			result = true;
		}
		return result;
	}
	
	public void OnResume()
	{
		if (fzView != null)
			fzView.onResume();
	}
	
	public void OnPause()
	{
		if (fzView != null)
			fzView.onPause();
	}
	
	/**
	 * Unbind and stop both require serviceActive and a non-null fzService. If the service never
	 * connected, or has disconnected, neither call is made. serviceActive is cleared either way,
	 * so a repeat call does nothing.
	 */
	public void OnDestroy()
	{
		if (fzView != null)
		{
			if (connection != null)
				if (activity != null)
					if (serviceActive)
						if (fzService != null){
							activity.unbindService(connection);			
					}
			
			if (activity != null)
				if (serviceActive)
					if (fzService != null){
						activity.stopService(new Intent(activity,
								FzService.class));
					}
			
			serviceActive = false;
		}
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (fzView != null)
			fzView.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (fzView != null)
		{
			result = fzView.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void didReceiveUnknownJSMessage(String message, String asString) 
	{
		
	}

	/**
	 * fzService is set when the bind completes and cleared on disconnect. OnDestroy tests it to
	 * decide whether to unbind and stop.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			fzService = null;
            IntLog.d("FUNZAY","onServiceDisconnected: "+name);
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			fzService = FzServiceInterface.Stub.asInterface(service);
			IntLog.d("FUNZAY","onServiceConnected: "+name);
		}
		
	};
	
	/**
	 * Packs the provider's values into a Settings extra for FzService. checkManifest runs only
	 * when the provider enables GCM, which FunValuesProvider always does.
	 */
	private void startService() {
		Settings settings = new Settings(provider);
		Intent intent = new Intent(SDLActivity.mSingleton,
				FzService.class);
		intent.putExtra("KEY_SETTINGS", settings);
		if (settings.getGameValuesProvider().isGcmEnabled()) {
			GCMRegistrar.checkManifest(activity.getApplicationContext());
		}
		activity.startService(intent);
		activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		
		// Set right after the start and bind requests, before the connection is made.
		serviceActive = true;
	}

	public static void SetAppActive(boolean theActive)
	{}

	/**
	 * "money" goes into the second mcSetBonus argument and "premium" into the first; for example,
	 * ("premium", 50) calls mcSetBonus(50, 0). Nothing is granted until SDLMain.mainInit is true.
	 */
	public void onUserReward(String theName, int theAmount) 
	{
		IntLog.d("FUNZAY","onUserReward: "+theName+" / "+theAmount);
		// Unknown currencies grant nothing
		int type = -1;
		if (theName.equals("money")) type = 0;
		if (theName.equals("premium")) type = 1;
		if (SDLMain.mainInit)
			switch (type)
			{
				case 0:
					SDLMain.mcSetBonus(0, theAmount);
					break;
				case 1:
					SDLMain.mcSetBonus(theAmount, 0);
					break;
			}
			
	}

	/**
	 * onHide passes 0 and onShow passes 1 to mcPauseEvent.
	 */
	public void onHide() 
	{
		IntLog.d("FUNZAY","onHide");
		SDLMain.mcPauseEvent(0);
	}

	public void onShow() 
	{
		IntLog.d("FUNZAY","onShow");
		SDLMain.mcPauseEvent(1);
	}

	public void onEventsCountChange(int theCount) 
	{
		IntLog.d("FUNZAY","onEventsCountChange: "+theCount);
		SDLMain.mcSetFlags(1004, theCount);
	}
	
	public void onNewsUpdate(int count) 
			{
		
			}

	private FzView fzView;
	private FunValuesProvider provider;
	private SDLActivity activity;
	/**
	 * Written by the ServiceConnection callbacks and read by OnDestroy.
	 */
	private volatile FzServiceInterface fzService;
	/**
	 * True from the start and bind requests in startService until OnDestroy; it does not mean the
	 * connection exists.
	 */
	private boolean serviceActive;
	
	@Override
	public void onOfferShow() {
		
	}
	@Override
	
	public void onOfferHide() {
		
	}
	
	
	/**
	 * Queues the game's notification with the context-aware notification service, due theTime
	 * seconds from now; type 1 is the 24-hour kind.
	 */
	public void SendNotification(String theText, int theTime, int theType) {
		// sendTime is an absolute time in epoch seconds: at 1,700,000,000 s with theTime 3600 it
		// becomes 1,700,003,600. Any theType other than 1 gives NT_LOCAL. Rule and type are sent
		// as enum ordinals, so the receiver must use the same enum order.
		if (fzView != null)
		{
			IntLog.d("FUNZAY","Send notification: "+theText);
			activity.startService(new Intent(activity, StatusBarService.class).putExtra("text", theText)
					.putExtra("rule", NotificationRule.NR_TIMED.ordinal())
					.putExtra("sendTime", System.currentTimeMillis() / 1000 + theTime)
					.putExtra("type", (theType == 1 ? NotificationType.NT_LOCAL_24H : NotificationType.NT_LOCAL).ordinal()));
		}
	}
	@Override
	public void onUserData(String theXML) 
	{
		IntLog.d("FUNZAY","onUserData: "+theXML);
	}
	
	/**
	 * Always returns null.
	 */
	public PlayerInfo getPlayerInfo() {
		return null;
	}
}
