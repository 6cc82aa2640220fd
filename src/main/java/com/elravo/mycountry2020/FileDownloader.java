/*
 * Downloads one URL on a thread that the constructor starts, and stores the body either in a
 * private app file or, when the target name begins with "output_buffer", in memory. In both modes
 * a header int is written before the payload. A failed download into a file deletes the partial
 * file. A completed in-memory download goes to StatusBarNotifications or DailyHelper, chosen by
 * the tag's string form. Downloads tagged "daily_check" report failures to DailyHelper.DailyFiled.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader implements Runnable
{

    /**
     * Size of each read chunk. It is public and mutable, so changing it affects reads in every
     * later downloader.
     */
    public static int DOWNLOAD_BUFFER_SIZE = 4096;
    protected String urlToDownload;
    protected String filenameToSave;
    /**
     * Routes the result: it is compared with "daily_check" in the constructor and matched through
     * toString in run, so it must not be null.
     */
    protected Object tag;
    protected boolean outputAsBuffer;

    protected boolean failToDaily = false;

    public FileDownloader(String urlToDownload, String filenameToSave, Object tag)
    {
        this.urlToDownload = urlToDownload;
        this.filenameToSave = filenameToSave;
        this.tag = tag;

        IntLog.d("MCdev3", "Downloading url: " + urlToDownload);

        // A name such as "output_buffer_x" selects memory mode, and no file is then written.
        outputAsBuffer = filenameToSave.startsWith("output_buffer");

        // send fail to daily - for quests
        if (tag.equals("daily_check") == true)
        {
            failToDaily = true;
        }

        // The thread starts only after every field is set, so run sees a fully built object.
        new Thread(this).start();
    }

    @Override
    public void run()
    {
        URL url;
        HttpURLConnection con = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean loaded = false;
        boolean need_roll_back = false;

        try
        {
            url = new URL(urlToDownload);
            con = (HttpURLConnection) url.openConnection();
            con.connect();

            // Integer division accepts any 2xx code: 200/100 and 206/100 both give 2, while 304
            // gives 3 and leads to an early return. The return still runs the finally block but
            // skips the rollback and the buffer hand-off below.
            if (con.getResponseCode() / 100 != 2)
            {
                IntLog.d("MCdev2", "Queit: Server response code != 200");

                if (failToDaily == true)
                {
                    DailyHelper.DailyFiled();
                }

                return;
            }

            // delete old file just in case
            try
            {
                // Any file left from an earlier run is removed before writing, and the catch keeps
                // a failed delete from aborting the download.
                SDLActivity.mSingleton.deleteFile(filenameToSave);
            }
            catch (Exception ex)
            {
                //exception might happen - because we delete the tmp each update
            }

            if (outputAsBuffer == true)
            {
                outputStream = new ByteArrayOutputStream();
            }
            else
            {
                outputStream = SDLActivity.mSingleton.openFileOutput(filenameToSave, Context.MODE_PRIVATE);
            }

            // header value written before the payload
            AutoUpgrade.WriteInt(outputStream, 999);

            inputStream = con.getInputStream();
            int readed = 0;
            // Reads until read returns -1. Only then does loaded become true, so an exception
            // part-way through leaves it false.
            while (loaded == false)
            {
                byte[] b = new byte[DOWNLOAD_BUFFER_SIZE];
                readed = inputStream.read(b, 0, DOWNLOAD_BUFFER_SIZE);
                if (readed != -1)
                {
                    outputStream.write(b, 0, readed);
                }
                else
                {
                    loaded = true;
                }
            }

            IntLog.d("MCdev3", "Downloaded and saved file: " + filenameToSave);
        }
        catch (Exception e)
        {
            // A failure in the connection, the reads or the writes sets this, so that a file
            // output is deleted after cleanup.
            need_roll_back = true;

            if (failToDaily == true)
            {
                DailyHelper.DailyFiled();
            }
        }
        finally
        { // close the inputStream and the connection
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception ignored)
                {
                }
            }

            // a buffer output is kept for the callbacks below
            if (outputAsBuffer == false)
            {
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                        outputStream = null;
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                else
                {
                    outputStream = null;
                }
            }

            if (con != null)
            {
                con.disconnect();
            }
        }

        // a partly written file is deleted
        if (need_roll_back == true && outputAsBuffer == false)
        {
            try
            {
                SDLActivity.mSingleton.deleteFile(filenameToSave);
            }
            catch (Exception ex)
            {
                //exception might happen for roll back
            }
        }

        // Only a fully read buffer is delivered; a tag that matches neither name gets no callback.
        if (outputAsBuffer == true && loaded == true)
        {
            ByteArrayOutputStream byte_out = (ByteArrayOutputStream) outputStream;
            byte[] byte_array = byte_out.toByteArray();

            if (tag.toString().equals("status_bar"))
            {
                StatusBarNotifications.ByteArrayLoaded(byte_array, tag);
            }
            else if (tag.toString().equals("daily_check"))
            {
                DailyHelper.ByteArrayLoaded(byte_array, tag);
            }
        }
    }
}
