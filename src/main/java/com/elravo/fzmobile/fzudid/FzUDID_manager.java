package com.elravo.fzmobile.fzudid;

import android.content.Context;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.helpers.IoHelper;

import java.net.URI;

/**
 * Keeps the FzUDID, the device id the SDK host gives, per host. It is loaded from the stored
 * properties when FzService starts; before that it is not ready.
 */
public final class FzUDID_manager {
    private static final String PROPERTY = "fzudid ";
    private static final long WAIT_MILLIS = 10000;
    private static final Object lock = new Object();
    private static boolean loaded;
    private static String fzUdid;

    public static void load(Context context, URI host) {
        String stored = IoHelper.getProperty(context, PROPERTY + host, "");
        synchronized (lock) {
            fzUdid = stored.equals("") ? null : stored;
            loaded = true;
            lock.notifyAll();
        }
    }

    /** Waits until the stored id is loaded, giving up after WAIT_MILLIS. */
    public static void waitForData() {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        synchronized (lock) {
            long left;
            while (!loaded && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The stored id, null when none is stored. */
    public static String getFzUDID() throws FzNotReadyException {
        synchronized (lock) {
            if (!loaded) {
                throw new FzNotReadyException("FzUDID is not loaded yet");
            }
            return fzUdid;
        }
    }

    public static void setNewFzUDID(Context context, String id, URI host) {
        IoHelper.setProperty(context, PROPERTY + host, id);
        synchronized (lock) {
            fzUdid = id;
        }
    }

    private FzUDID_manager() {
    }
}
