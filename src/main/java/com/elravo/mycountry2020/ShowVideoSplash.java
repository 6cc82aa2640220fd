/*
 * Plays an intro video in landscape and tells the native side through SDLMain.VideoEnded when it
 * is done. The constructor, run on the UI thread, sets up the surface layout, a tap to skip, and a
 * 5-second timeout. When the surface is created, playVideo copies the video from assets into app
 * storage if it is not there yet and prepares a MediaPlayer asynchronously. onPrepared sizes the
 * view and onVideoSizeChanged records a usable size; whichever of the two comes second starts
 * playback. Completion, error, tap and timeout all go through VideoEnded, which sets ended so that
 * later callbacks do nothing.
 */
package com.elravo.mycountry2020;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ShowVideoSplash implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, View.OnClickListener {
    private MediaPlayer mp;
    private final SDLActivity activity;
    private final ShowVideoSplash mThis;
    /**
     * Set by the first VideoEnded call; the player and surface callbacks check it and return
     * early.
     */
    private boolean ended = false;
    private SurfaceView mView = null;
    private FrameLayout mFrameLayout = null;

    /**
     * Playback starts only when both prepared and sizeKnown are true, and playStarted keeps start
     * from being called twice.
     */
    public boolean prepared = false;
    public boolean sizeKnown = false;
    public boolean playStarted = false;

    protected int count = 0;

    /**
     * Static, so it is shared by every instance: once set by onInfo, a later splash's timeout will
     * not abort.
     */
    private static boolean videoStarted = false;



    protected boolean mCalledEnd = false;

    public ShowVideoSplash(SDLActivity theActivity){
        activity = theActivity;
        mThis = this;
        ReferralHelper.ReportScreen("VideoStart");

        // Landscape is requested before the layout is set, since onPrepared sizes the view from
        // the screen width and height.
        theActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);



        try {
            IntLog.d("MP", "Starting");

            activity.setContentView(R.layout.video_surface);
            SurfaceView view = (SurfaceView)activity.findViewById(R.id.SurfaceView);

            mFrameLayout = (FrameLayout)activity.findViewById(R.id.LinearLayout01);

            mView = view;
            view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Registering this object as the holder callback is what leads surfaceCreated to call
            // playVideo.
            view.getHolder().addCallback(mThis);


            view.setOnClickListener(mThis);
            IntLog.d("MP","Click set");

            // Abort the splash if the video has not started within the timeout
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try{
                        Thread.sleep(5000);
                    }
                    catch (Exception e) {

                    }
                    IntLog.d("MP","Video end timeout");
                    // Ends on the UI thread, as a tap and the player's callbacks do, unless one of them already has
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If no onInfo with a non-zero video width has arrived within 5
                            // seconds and nothing has ended the video yet, it is force-ended. The
                            // ended check stops a second VideoEnded after a tap or completion.
                            if (!videoStarted && !ended) {
                                IntLog.d("MP","Not started, aborting");
                                VideoEnded(true);
                            }
                        }
                    });
                }
            }).start();
        }
        catch (Exception ex){

            try{
                IntLog.d("MP","Can't play video" + ex.toString());
                IntLog.d("MP","Video1");

                // If this call throws, the inner catch calls VideoEnded once more, so the native
                // side can still be told the splash is over.
                VideoEnded(true);

            }
            catch (Exception exWhat){
                IntLog.d("MP","Can't play video" + exWhat.toString());
                IntLog.d("MP","Video2");
                VideoEnded(true);

            }

        }



    }

    @Override
    public void onClick(View theView){
        this.VideoEnded(true);
    }


    public void playVideo() {
        if (playStarted)
            return;

        if (ended)
            return;

        try {

            File f = activity.mSingleton.getFileStreamPath("mc_logo.mp4");

            IntLog.d("MP", "playVideo");

            // Copy the video out of the assets on first run
            if (!f.exists()) {

                InputStream is = activity.manager.open("LOGO.mp4");

                OutputStream os =
                        activity.mSingleton.openFileOutput("mc_logo.mp4", activity.MODE_WORLD_READABLE);
                int acopy = 0;
                do {
                    byte[] buffer = new byte[4096];

                    int acnt = is.read(buffer, 0, 4096);
                    if (acnt <= -1)
                        break;
                    acopy += acnt;
                    os.write(buffer, 0, acnt);
                } while (true);

                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }

                IntLog.d("MP", "Copied: " + acopy);

            }

            mp = new MediaPlayer();
            mp.setOnCompletionListener(mThis);
            mp.setOnErrorListener(mThis);
            mp.setOnVideoSizeChangedListener(mThis);
            mp.setOnInfoListener(mThis);
            mp.setOnPreparedListener(mThis);

            SurfaceView view = (SurfaceView) activity.findViewById(R.id.SurfaceView);

            FileInputStream fis = activity.mSingleton.openFileInput("mc_logo.mp4");
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so the
            // stream is closed at once.
            mp.setDataSource(fis.getFD());
            fis.close();
            mp.setDisplay(view.getHolder());
            // The result arrives later through onPrepared or onError.
            mp.prepareAsync();
            IntLog.d("MP", "preparing async");
        }
        catch (Exception ex){
            IntLog.d("MP", "Failed play video: " + ex.toString());
            IntLog.d("MP","Video3");
            VideoEnded(true);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        IntLog.d("MP","surface changed, w: " + width + " h: " + height);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (ended)
            return;
        IntLog.d("MP","surface created");

        IntLog.d("MP","surface created, w: " + holder.getSurfaceFrame().width() + " h: " + holder.getSurfaceFrame().height());

        playVideo();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        IntLog.d("MP","surface destroyed");
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
        IntLog.d("MP","onInfo: " + arg1 + " " + arg2);

        IntLog.d("MP", "And video size is: " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
        if (mp.getVideoWidth() != 0)
            videoStarted = true;
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (ended)
            return;

        IntLog.d("MP","onPrepared called");

        IntLog.d("MP", "And video size is: " + mp.getVideoWidth() + "x" + mp.getVideoHeight());


        int screenWidth = activity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = activity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        float screenProportion = (float)screenWidth / (float)screenHeight;
        float videoProportion = (float)videoWidth / (float)videoHeight;

        // Get the SurfaceView layout parameters
        android.view.ViewGroup.LayoutParams lp = mView.getLayoutParams();
        // Both branches fill the screen and keep the aspect ratio. Screen 1920x1080 (1.78) with a
        // 960x640 video (1.5) takes the first branch: width 1920, height 1920/1.5 = 1280, so the
        // top and bottom spill past the screen. A 1280x640 video (2.0) takes the else branch:
        // width 2.0*1080 = 2160, height 1080, and the margin (1920-2160)/2 = -120 centers the
        // overflow.
        if (videoProportion < screenProportion) {
            // Here make the SurfaceView occupy the full landscape width
            // and change its height to keep the original video aspect ratio.
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        }
        else {
            // Same thing here, but scaling the width instead to
            // match the screen height, centering the view horizontally.
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
            FrameLayout.LayoutParams aParams = (FrameLayout.LayoutParams)mFrameLayout.getLayoutParams();
            aParams.setMargins((screenWidth - lp.width)/2, 0, 0, 0);
            mFrameLayout.setLayoutParams(aParams);

        }


        mView.setLayoutParams(lp);

        prepared = true;

        if (prepared && sizeKnown && !playStarted){
            IntLog.d("MP","Video Started To Play" + mp.getDuration());
            mp.start();
            playStarted = true;
        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {

        IntLog.d("MP", "Video Size Changed: " + w + "x" + h);
        if (ended)
            return;
        // A zero size means the size is not known yet, so it does not count toward starting.
        if (w == 0 || h == 0)
            return;

        sizeKnown = true;

        if (prepared && sizeKnown && !playStarted){
            IntLog.d("MP","Video Started To Play: " + mp.getDuration());
            mp.start();
            playStarted = true;
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (ended)
            return false;
        IntLog.d("MP","Error occured: what: " + what + "   extra: " + extra);
        VideoEnded(true);
        // Returning false makes MediaPlayer call onCompletion as well; ended is already true by
        // then, so that call returns at once.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (ended)
            return;
        // A normal completion passes false, so the end steps below run only if the duration is
        // positive.
        VideoEnded(false);
    }

    public void VideoEnded(boolean theForce){
        ended = true;
        IntLog.d("MP","VideoEnded()");

        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

        // dur starts at 10 so that the end steps run when there is no player, or when getDuration
        // throws. If a non-forced end finds a duration of 0 or less, nothing is released and
        // SDLMain.VideoEnded is not called, although ended is already set.
        int dur = 10;
        if (mp != null)
            try{
                dur = mp.getDuration();
            }
            catch (Exception e){

            }

        if (dur > 0 || theForce){

            // The player is released and the surface hidden before the native side is told, so the
            // video is gone before the game takes over the screen.
            mView = null;

            try{
                IntLog.d("MP","Released player");
                if (mp != null)
                    mp.release();
                mp = null;
            }
            catch (Exception e){

            }
            try{
                View tmp_view = activity.findViewById(R.id.SurfaceView);
                if (tmp_view !=null)
                    tmp_view.setVisibility(View.GONE);
            }
            catch (Exception e){

            }

            SDLMain.VideoEnded();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        mCalledEnd = true;
                    }
                    catch (Exception ex){
                        IntLog.d("MP","Some exception: " + ex.toString());
                    }
                }

            });
        }
        if (mCalledEnd){
        }

    }
}
