/*
 * Schedules status-bar notifications for the game from a background service, drawing on three
 * sources: a local message passed in through SendNotification, a message fetched from a server,
 * and a one-off "24H" message. Each scheduled message is saved in the StatusBar_Save preferences
 * with its fire time, so onStartCommand can reload and reschedule it after the service restarts.
 * Each message is delivered by its own java.util.Timer. Static fields hold the shared state
 * because callers reach the service through the static singleton; before it exists,
 * SendNotification parks the message in the pending fields. At fire time nothing is posted if
 * notifications are switched off or the game activity is in the foreground.
 */
package com.elravo.mycountry2020;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class StatusBarNotifications extends Service {
    /**
     * Publishing this instance in singleton is what lets the static SendNotification,
     * ByteArrayLoaded and isRunning act on it.
     */
    public StatusBarNotifications()
    {
        singleton = this;
        IntLog.d("MCdev", "StatusBarNotifications: Created");
    }

    public void Init()
    {

    }
    /**
     * Flips only the in-memory flag. It is written to preferences on the next AddNotification, and
     * SendNotificationNow overwrites it from the local_notif game setting when a notification
     * fires.
     */
    public static void OnNotifications()
    {
        isNotifGameEnabled = !isNotifGameEnabled;
    }

    public static boolean isRunning()
    {
        return singleton != null;
    }
        
	/**
	 * The delta is in seconds from now. A negative value means the server's fire time has already
	 * passed, so nothing is scheduled; zero fires at once.
	 */
	protected void AddServerNotification(String text, int timeDelta) {
        if (timeDelta < 0)
            return;

        IntLog.d("MCdev","StatusBarNotifications: adding new push: "+text+" after: "+timeDelta);
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
		    public void run() {
		    	// Passing true makes SendNotificationNow skip the text check against
		    	// notificationToGoString and clear the server_* keys instead of notif_*.
		    	SendNotificationNow(text, true);
		    	timer.cancel();
		    }
		};

		// The delay is in milliseconds: a delta of 3600 gives 3,600,000 ms. Each call starts its
		// own Timer, whose thread ends once it has fired; nothing cancels earlier ones.
		timer.schedule(task, timeDelta*1000L);	    		
	}

    protected static StatusBarNotifications singleton = null;
	
	/**
	 * Persists the message with its absolute fire time in milliseconds so onStartCommand can
	 * recompute the remaining delay after a restart, then starts an in-memory timer for the same
	 * delay. For example, a delta of 60 at a clock of 1,000,000 ms stores 1,060,000.
	 */
	protected void AddNotification(String text, int timeDelta) {
        IntLog.d("MCdev","AddNotification1");

		long delay_ms = timeDelta*1000L;
		
		try {
			long time_to_start = delay_ms + System.currentTimeMillis(); 

			SharedPreferences settings = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
	        editor.putString("notif_text", text);
	        editor.putLong("notif_time", time_to_start);
	        // Saved as 0 (never set), 1 (off) or 2 (on), following SetNotificationEnabled.
	        editor.putInt("notif_enabled", isEnabled);
	        editor.putBoolean("notif_genabled", isNotifGameEnabled);
	        
	        // commit writes synchronously, so the entry is on disk before the timer is armed.
	        editor.commit();
	        IntLog.d("MCdev","Saved shared data!");	        
		} catch (Exception ex) {
	        IntLog.d("MCdev","Can't save shared data: "+ex.toString()+" message: "+ex.getMessage());
		}

		notifToSend = 0;
		
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
		    public void run() {
		    	SendNotificationNow(text, false);
		    	timer.cancel();
		    }
		};

        // Recording the latest text means an older pending local timer with different text drops
        // its message when it fires, because the texts no longer match in SendNotificationNow.
        notificationToGoString = text;
        notificationToGoTime = timeDelta;

        timer.schedule(task, timeDelta*1000L);			
	}

    /**
     * Cleared by setActive(false); while false, SendNotificationNow posts nothing.
     */
    protected static boolean isActive = true;
	
	protected static long notifToSend = 0;
    /**
     * Only 1 blocks SendNotificationNow. onStartCommand loads the saved value only while this is
     * still 0, so a value set by SetNotificationEnabled in this process wins over the stored one.
     */
    protected static int isEnabled = 0;
    protected static boolean isNotifGameEnabled = true;
    protected static String notificationToGoString = "";
    protected static int notificationToGoTime = 0;

    /**
     * Holds a message requested before any service instance exists. onStartCommand sends it, and
     * SendNotification clears it once an instance is there.
     */
    public static String pendingNotification = "";
    public static int pendingNotificationTime = 0;
	    
    public static void SetNotificationEnabled(boolean v)
    {
        isEnabled = v ? 2 : 1;
        IntLog.d("MCdev", "StatusBarNotifications: SetNotificationEnabled - "+isEnabled);
    }

    /**
     * Deactivating also cancels the 24H timer. The one-shot timers from AddNotification and
     * AddServerNotification stay scheduled and are stopped only by the isActive check when they
     * fire.
     */
    public static void setActive(boolean v)
    {
        isActive = v;

        if (mBigTimer!=null && !isActive) {
            mBigTimer.cancel();
            mBigTimer = null;
        }
    }

    protected static String serverNotificationText = "";
    protected static long serverNotificationTime = 0;
    /**
     * Read from server_checkTime, in epoch seconds, by onStartCommand; once that time has passed,
     * the server is asked again.
     */
    protected static long serverNotificationCheckTime = 0;    

    /**
     * Builds the request with the device guid as a query parameter. If reading the guid throws,
     * for example while SDLActivity.mSingleton is null, the request goes out with no query.
     */
    public void checkForServerNotif()
	{
        IntLog.d("MCdev", "! checking for server");

		String userId = "";
		try {
		    SharedPreferences idSettings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
		    userId = SDLActivity.mSingleton.getGUID();
		    
		    userId = "?guid="+userId;
		} catch (Exception ex) {	        
		}
        
		FileDownloader fd = new FileDownloader("https://notifications.example/notif.php"+userId, "output_buffer", "status_bar");
	}
	
	/**
	 * Static callback that forwards downloaded bytes to the live instance; with no singleton the
	 * data is dropped.
	 */
	public static void ByteArrayLoaded(byte[] data, Object tag)
	{
		if (singleton!=null) {
			singleton.ByteArrayLoadedInst(data, tag);
		}		
	}

    /**
     * Expects three semicolon-separated fields: the second is an epoch time in seconds, the third
     * is the message, and the first is unused. A reply with any other field count is ignored.
     */
    public void ByteArrayLoadedInst(byte[] data, Object tag)
    {
        IntLog.d("MCdev", "!! checking for server result: "+(data != null ? data.length : -1));

        if (data!=null) {
            serverNotificationCheckTime = System.currentTimeMillis() + 24*60*60;

            String answer = new String(data);
            
            IntLog.d("MCdev", "Answer string: "+answer);

            String[] all_data = answer.split(";");

            if (all_data.length == 3)
            {
                try {       
                    // A non-numeric time throws here, so the catch logs it and nothing is saved or
                    // scheduled.
                    long time_to_fire = Long.parseLong(all_data[1]);
                    String text_to_fire = all_data[2];

                    SharedPreferences settings = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("server_notifText", text_to_fire);
                    editor.putLong("server_notifTime", time_to_fire);  
                    // The next check is set one day ahead in epoch seconds, the same unit
                    // onStartCommand compares against.
                    editor.putLong("server_checkTime", System.currentTimeMillis()/1000 + 24*60*60);

                    editor.commit();

                    // An empty text or a zero time is still stored, but nothing is scheduled.
                    if (!text_to_fire.equalsIgnoreCase("") && time_to_fire != 0) {
                        // Converts the absolute second into a delay: with "a;5000;Hi" and a clock
                        // of 4000 s, the delta is 1000 s.
                        int timeDelta = (int)((int)time_to_fire - System.currentTimeMillis()/1000);
                        AddServerNotification(text_to_fire, timeDelta);
                    }
                } catch (Exception ex) {
                    IntLog.d("MCdev", "Can't take server notification: "+ex.toString());
                }                
            }            
        }
    }

    /**
     * Runs on every start of the service. It reschedules the saved local notification, flushes a
     * pending one, then either refreshes from the server or reschedules the saved server message,
     * and finally arms the 24H timer. START_STICKY asks the system to recreate the service after
     * it is killed, which runs this path again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        IntLog.d("MCdev", "onStartCommand");

        try {
            SharedPreferences settings = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);

            String notif_text = settings.getString("notif_text", "");
            long time_to_fire = settings.getLong("notif_time", 0);
            isNotifGameEnabled = settings.getBoolean("notif_genabled", true);

            if(isEnabled == 0)
                isEnabled = settings.getInt("notif_enabled", 0);

            // Only a future fire time is rescheduled, converting stored milliseconds back into a
            // delay in seconds: 1,060,000 saved at a clock of 1,000,000 gives 60.
            if (time_to_fire > System.currentTimeMillis()) {
                long delta = (time_to_fire - System.currentTimeMillis())/1000;

                IntLog.d("MCdev", "Exists shared data, delta: "+delta);
                // With singleton already set by the constructor, this goes through
                // AddNotification, which saves the message again.
                SendNotification(notif_text, (int)delta, 0);                
            } else {
                IntLog.d("MCdev", "No shared data exists: "+notif_text+" / "+time_to_fire);
            }

            isNotifGameEnabled = settings.getBoolean("notif_genabled", true);
            IntLog.d("MCdev", "StatusBarNotifications: Loaded game setting: "+isNotifGameEnabled);
        } catch (Exception ex) {
            IntLog.d("MCdev", "Exception while loading shared data: "+ex.toString());
        } 

        if (pendingNotification != "" && pendingNotificationTime != 0) {
            IntLog.d("MCdev", "Pending notification exists, sending it");
            SendNotification(pendingNotification, pendingNotificationTime, 0);                     
        }

        try {
            SharedPreferences settings = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
            serverNotificationCheckTime = settings.getLong("server_checkTime", 0);
            serverNotificationText = settings.getString("server_notifText", "");
            serverNotificationTime = settings.getLong("server_notifTime", 0);

            boolean forceCheck = false;

            // The server is asked again once the stored check time has passed, which includes the
            // default of 0 on first run. Otherwise any saved server message is rescheduled from
            // its stored epoch second.
            if (forceCheck || serverNotificationCheckTime < System.currentTimeMillis()/1000) {
                // ask again
                checkForServerNotif();
            } else {
                // start notification 
                if (!serverNotificationText.equals("") && serverNotificationTime != 0) {
                    int timeDelta = (int)((int)serverNotificationTime - System.currentTimeMillis()/1000);
                    AddServerNotification(serverNotificationText, timeDelta);
                }
            
            }
        } catch (Exception ex) {
            IntLog.d("MCdev", ex.toString());
        }

        SendBigNotif();

		return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the Timer thread at fire time. Each early return leaves the saved entry in
     * preferences, so a later service start can schedule it again.
     */
    protected void SendNotificationNow(String textToSend, boolean isServer) {
        if (!isActive) {
            IntLog.d("MCdev", "SendNotification cancelled: not active");
            return;
        }

        if (isEnabled == 1) {
            IntLog.d("MCdev", "SendNotification cancelled: not enabled");
            return;
        }

        // A local notification fires only if its text equals the latest one recorded by
        // AddNotification, or if none is recorded; server notifications skip this check.
        if (!textToSend.equals(notificationToGoString) && !isServer && !notificationToGoString.equals("")) {
            IntLog.d("MCdev", "SendNotification cancelled: wrong text");
            return;
        }

        isNotifGameEnabled = SDLMain.GetSetting_Int("local_notif", "", 1) != 0;

        // While the game activity is in the foreground nothing is posted.
        if (SDLActivity.mSingleton != null && SDLActivity.mActiveNow) {
            return;
        }

        if (SDLMain.GetSetting_Int("local_notif", "", 1) == 0) {
            return;
        }

        try
        {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence tickerText = caption;
            long when = System.currentTimeMillis();

            Notification notification = new Notification(R.drawable.icon_notif, tickerText, when);

            CharSequence contentTitle = caption;
            CharSequence contentText = textToSend;
            Intent notificationIntent = new Intent("android.intent.action.MAIN");
            notificationIntent.setClass(getApplicationContext(), SDLActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
            // SDLActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
            notification.defaults |= Notification.DEFAULT_ALL;

            // Id 0 is shared with the 24H notification, so each new post replaces whichever is
            // showing.
            mNotificationManager.notify(0, notification);

            // After posting, the matching saved entry is cleared so a restart does not schedule it
            // again.
            try {
                if (!isServer) {
                    SharedPreferences settings = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("notif_text", "");
                    editor.putLong("notif_time", 0);
                            
                    editor.commit();
                    IntLog.d("MCdev","Saved shared data!");         
                } else {
                    SharedPreferences settings = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("server_notifText", "");
                    editor.putLong("server_notifTime", 0);
                            
                    editor.commit();
                }
            } catch (Exception ex) {
                IntLog.d("MCdev","Can't save shared data: "+ex.toString()+" message: "+ex.getMessage());
            }           
        } catch (Exception ex) {
            IntLog.d("MCdev", "SendNotification failed: "+ex.toString()+" message: "+ex.getMessage());
        }       
	}

	/**
	 * The only timer for the 24H message. SendBigNotif cancels any previous one before creating
	 * another, and setActive(false) cancels it.
	 */
	public static Timer mBigTimer = null;
  
  	public static int BIG_NOTIF_24H = 86400;
	protected static String caption = "2020: My Country";

    /**
     * Reads the 24H message and its delay in seconds from preferences and arms mBigTimer; any
     * exception is swallowed. The delay counts from each call, so every service start restarts the
     * full wait. It reads preferences through singleton, so an instance must exist.
     */
    public void SendBigNotif() {
        try {
            SharedPreferences settings = singleton.getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
            long startTime = settings.getLong("common24H_time", 160);
            final String bigText = settings.getString("common24H_text", "");

            IntLog.d("push","Sending: "+startTime+" text: "+bigText);

            if (bigText != "") {
                // An earlier timer is cancelled even when the new delay turns out to be zero or
                // negative; in that case no task is scheduled.
                if (mBigTimer!=null)
                    mBigTimer.cancel();

                mBigTimer = new Timer();
                TimerTask task = new TimerTask() {
                    public void run() {
                        try {
                            if (SDLActivity.mSingleton != null && SDLActivity.mActiveNow) {
                                return;
                            }

                            if (SDLMain.GetSetting_Int("local_notif", "", 1) == 0) {
                                return;
                            }                            
                            
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            CharSequence tickerText = caption;
                            long when = System.currentTimeMillis();

                            Notification notification = new Notification(R.drawable.icon, tickerText, when);

                            CharSequence contentTitle = caption;
                            CharSequence contentText = bigText;
                            Intent notificationIntent = new Intent("android.intent.action.MAIN");
                            notificationIntent.setClass(getApplicationContext(), SDLActivity.class);

                            PendingIntent contentIntent = PendingIntent.getActivity(singleton, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            notification.setLatestEventInfo(singleton, contentTitle, contentText, contentIntent);
                            notification.defaults |= Notification.DEFAULT_ALL;

                            mNotificationManager.notify(0, notification);

                            // Clearing the saved text after posting keeps later service starts
                            // from arming it again.
                            SharedPreferences settings = singleton.getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("common24H_text", "");
                            editor.putLong("common24H_time", 0);

                            editor.commit();
                        } catch (Exception ex) {
                        }                
                    }
                };


                // The stored value is in seconds: 3600 waits 3,600,000 ms.
                if (startTime > 0)
                    mBigTimer.schedule(task, startTime*1000);
            }
        } catch (Exception ex) {
        }
    }
    
   	/**
   	 * Entry point for game code. Type 1 saves the text and delay as the 24H message and arms it at
   	 * once, but does nothing when no instance exists. Any other type schedules a local
   	 * notification through AddNotification or, with no instance yet, queues it for onStartCommand.
   	 */
   	public static void SendNotification(String theText, int timeDelta, int theType) {
        IntLog.d("MCdev", "SendNotification asked: "+theText);
        
       	if (theType == 1)
		{
            if (singleton!=null){
                SharedPreferences settings = singleton.getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("common24H_text", theText);
                editor.putLong("common24H_time", timeDelta);

                editor.commit();
                singleton.SendBigNotif();
            }

            return;
		} 

        if (singleton!=null) {
            // Clearing the pending fields keeps onStartCommand from sending the same message a
            // second time.
            pendingNotification = "";
            pendingNotificationTime = 0;
            IntLog.d("MCdev", "SendNotification in progress, text: "+theText+" time: "+timeDelta);
            singleton.AddNotification(theText, timeDelta);
        } else {
            pendingNotification = theText;
            pendingNotificationTime = timeDelta;
            IntLog.d("MCdev", "SendNotification - no singleton");
        }
	}
}
