/*
 * Shows a dialog with no title bar, a single text field and the soft keyboard, and hands the
 * entered text to the game when the user confirms. The public text field seeds the input before
 * the dialog is created. Enter or the keyboard's Done action calls stopDialog, which hides the
 * keyboard, dismisses the dialog and passes the input to SDLMain.mcOnTextInput if SDLMain is
 * initialised. Back dismisses without sending anything.
 */
package com.elravo.mycountry2020;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TextInputDialog extends Dialog {
	/**
	 * Set by the caller before the dialog is shown; onCreate copies it into the input view.
	 */
	public String text;
    TextView textInput;
	public final FrameLayout.LayoutParams FILL =
		    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    public TextInputDialog(Context context) {
        super(context);
        IntLog.v("MC", "TextInputDialog TextInputDialog");

    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntLog.v("MC", "TextInputDialog onCreate");
        
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.input_mode);
        
        textInput = (TextView)findViewById(R.id.MC2020SimpleInput);
        textInput.setText(text);
        textInput.requestFocus();
        
        final TextInputDialog textDialog = this;
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes every editor action.
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					textDialog.stopDialog();
				} else {
					Log.v("MC", "onEditorAction :"+actionId);
				}
				return true;
			}
		});
        
        textInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.v("MC", "onKey :"+keyCode);

				// Enter's down and up are both consumed here, so the view's editor action does not
				// send the text a second time, and only the down stops the dialog; other keys still
				// reach the view.
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						Log.v("MC", "stopping dialog");
						textDialog.stopDialog();
					}
					return true;
				}
				return false;
			}
		});
        
        // Forces the keyboard up once the window is shown, on top of the always-visible soft input
        // mode. This reads SDLActivity.mSingleton, so that activity must exist.
        setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				IntLog.v("MC", "onShow");
				InputMethodManager mgr = (InputMethodManager)SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(textInput, InputMethodManager.SHOW_FORCED);
			}
		});
    }
    
    /**
     * Back closes the dialog without calling stopDialog, so no text reaches the game.
     */
    @Override
    public void onBackPressed() {
    	super.dismiss();
    }

    public void stopDialog() {
    	Log.v("MC", "stopDialog");
    	
    	InputMethodManager mgr = (InputMethodManager)SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
    	super.dismiss();
    	
    	// If the game is not yet initialised, the entered text is discarded.
    	if(SDLMain.mainInit == true) {
    		Log.v("MC", "sending text to game: "+textInput.getText().toString());
    		SDLMain.mcOnTextInput(textInput.getText().toString());
    	}
    }
}
