/*
 * Shows a splash screen for about four seconds, then replaces it with the video splash. The
 * constructor must run on the UI thread: it sets a stretched background image as the content view
 * and lays a centered image over it at full size. A background thread sleeps and then calls
 * EndImageSplash, which moves the creation of ShowVideoSplash onto the UI thread.
 */
package com.elravo.mycountry2020;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;

public class ShowImageSplash {

    private ImageView mImgView;
    private final SDLActivity mActivity;


    public ShowImageSplash(SDLActivity theActivity){
        mActivity = theActivity;

        mImgView = new ImageView(mActivity);

        // If the asset cannot be read, the bitmap is null and the view shows nothing.
        Bitmap aBitmap = GetBitmapFromAssets("Android_960X640.png");
        mImgView.setScaleType(ImageView.ScaleType.CENTER);

        mImgView.setImageBitmap(aBitmap);

        // Stretched background behind the centered splash image
        Bitmap aBitmapPix = GetBitmapFromAssets("pix.png");
        ImageView imgView = new ImageView(theActivity);
        imgView.setImageBitmap(aBitmapPix);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImgView.setScaleType(ImageView.ScaleType.CENTER);

        mActivity.setContentView(imgView);

        imgView.setScaleType(ImageView.ScaleType.FIT_XY);

        // setContentView above replaced the activity content with the background; addContentView
        // adds the centered image on top of it instead of replacing it.
        mActivity.addContentView(mImgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        mImgView.setScaleType(ImageView.ScaleType.CENTER);


        Thread aLogoEnd = new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    Thread.sleep(4000);
                }
                catch (Exception e) {

                }

                // If the sleep is interrupted, the splash just ends sooner; the hand-off still
                // happens.
                EndImageSplash();
            }
        }); aLogoEnd.start();
    }

    public void EndImageSplash(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShowVideoSplash(mActivity);
            }

        });
    }


    /**
     * Returns null on any failure to open or decode the asset.
     */
    public Bitmap GetBitmapFromAssets(String theFileName){
        InputStream istr;
        Bitmap bitmap = null;
        try {
            AssetManager assetManager = mActivity.getAssets();
            istr = assetManager.open(theFileName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        }
        catch (Exception e){
        }
        return bitmap;
    }
}
