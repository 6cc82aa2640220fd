/*
 * Records how far loading has got, so that a load that never finished can be reported on the next
 * launch. LoadStepNow writes each step as an int to the private "loadstep" file, through a static
 * stream that it shares across calls. It closes that stream when LAST_LOAD_STEP arrives.
 * GameBeforeInit reads the last int in the file and may send it to a reporting URL, then deletes
 * the file.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CrashStats {
    protected static int LAST_LOAD_STEP=1024;
    protected static FileOutputStream os=null;

    /**
     * Synchronized so that callers on different threads do not interleave writes or race to open
     * the shared stream.
     */
    public static synchronized void  LoadStepNow(int step) {
        try {
            if(os==null) {
                // MODE_PRIVATE truncates, so reopening the stream in a new session discards the
                // previous session's steps.
                os = SDLActivity.mSingleton.openFileOutput("loadstep",Context.MODE_PRIVATE);
            }
            AutoUpgrade.WriteInt(os,step);
            // Flushing after each step keeps the latest value on disk even if the process dies
            // right afterwards.
            os.flush();
        } catch (Exception e) {
            IntLog.d("OFFER",e.toString());
        }

        if(step==LAST_LOAD_STEP) {
            try {
                os.close();
                os = null;
            } catch (Exception e) {

            }
        }
    }

    public static void GameBeforeInit() {
        try {
            FileInputStream stepLog = SDLActivity.mSingleton.openFileInput("loadstep");
            int read=0;
            try {
                // The last step written before exit is the one that counts
                while (stepLog.available() > 0) {
                    read = AutoUpgrade.ReadInt(stepLog);
                }
            } catch (Exception e) {

            }
            stepLog.close();
            // A file holding 1, 5, 9 reports 9. The final step, a non-positive value, or step 62
            // count as no failure. If the file is missing, the outer catch skips the report.
            if(read==LAST_LOAD_STEP || read<=0 || read==62)
                return;
            IntLog.d("OFFER","Failed at step: "+read);
            String version = "unk";
            try {
                version = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionName;
            } catch (Exception e) {

            }
            String guid = "";
            try {
                SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
                guid = SDLActivity.mSingleton.getGUID();
            } catch (Exception e) {

            }
            String url = "http://game-api.example/loading_step.php?step=" + read + "&ver=" + version + "&guid=" + guid;
            StaticAsyncHttpCall2.Request(url);
            IntLog.d("OFFER", "Reported crash at: " + url);
            // Waits four seconds after issuing the request before deleting the log.
            Thread.sleep(4000);
            SDLActivity.mSingleton.deleteFile("loadstep");

        } catch (Exception e) {

        }
    }
}
