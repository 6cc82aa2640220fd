package com.elravo.fzmobile.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/** Class for getting various static values usually from the SDK */
public final class SystemHelper {

    /**
     * Get the device language
     * @return Language used by the device
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Get the device locale
     * @return Locale used by the device
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Get the device model
     * @return device model
     */
    public static String getDeviceModel() {
        return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL);
    }


    /**
     * Get the android OS version
     * @return version of the android OS
     */
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }


    /**
     * Get the FzUDID
     * @return FzUDID - custom unique device identifier
     */
    public static String getFzUDID() {
        FzUDID_manager.waitForData();
        String ret = null;

        try {
            ret = FzUDID_manager.getFzUDID();
        }
        catch (FzNotReadyException ignored) {
        }

        return ret;
    }

    /**
     * Get the mobile operator name
     * @param context Application context
     * @return Telephony network operator name
     */
    public static String getMobileOperatorName(Context context) {
        TelephonyManager tManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tManager.getNetworkOperatorName();
    }



    /**
     * Attempts to retrieve the advertising id from the google services.
     * This should only be called from a background thread.
     * @param context The application context.
     * @return The advertising id if the device has one, otherwise null.
     */
    public static String getAdvertisingId(Context context) {

        String advertisingId = null;
        Logger logger = Logger.getLogger("AdvertisingClient");

        try {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS) {

                AdvertisingIdClient.Info advertisingInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(context);

                if (advertisingInfo != null) {
                    advertisingId = advertisingInfo.getId();
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Can't get advertising info");
        }

        return advertisingId;
    }

    /**
     * Get the android unique id
     * @param context Application context
     * @return android unique id
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get the email of the android user
     * @param context Application context
     * @return email of the android user
     */
    @SuppressWarnings("deprecation")
    public static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Pattern emailPattern =  Patterns.EMAIL_ADDRESS;

        final Account[] accounts = accountManager.getAccountsByType("com.google");

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }

        final Account[] allAccounts = accountManager.getAccounts();

        for (Account account : allAccounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }

        return null;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
