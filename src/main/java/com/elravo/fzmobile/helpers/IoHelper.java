/*
 * Reads and writes string properties in one private preferences file, so a value saved by
 * setProperty comes back from getProperty in later runs. getProperty returns def for a key that
 * was never set.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;

/** The SDK's persisted properties. */
public final class IoHelper {
    private static final String PREFERENCES = "fzmobile";

    public static String getProperty(Context context, String key, String def) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void setProperty(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private IoHelper() {
    }
}
