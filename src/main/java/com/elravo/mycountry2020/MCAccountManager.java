/*
 * Obtains a Google account name and auth token for the native game side through the platform
 * AccountManager. A caller passes a listener to GetGoogleAccountID. That method reuses the account
 * saved in private preferences if it is still on the device; otherwise it takes the only account
 * or shows a chooser dialog. GetAuthTokenCallback finishes every token request: it either launches
 * the consent activity once, with OnResume asking again when the activity returns, or it reports
 * the name and token, saves the user and resets the shared request state. Failures and
 * cancellations reach the listener as two empty strings.
 */
package com.elravo.mycountry2020;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class MCAccountManager
{

	protected static MCAccountManager mAccountInts = null;

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the constructor
	 * reads SDLActivity.mSingleton, so that activity must exist before the first call.
	 */
	public static MCAccountManager getInst()
	{
		if(mAccountInts == null)
		{
			mAccountInts = new MCAccountManager();
		}
		return mAccountInts;
	}

	/**
	 * Request states held in mStateNow: NONE between requests, REQUESTED_KEY while a token request
	 * is pending, STARTED_INTENT after the consent screen was launched.
	 */
	public static int STATE_NONE = 0;
	public static int STATE_REQUESTED_KEY = 1;
	public static int STATE_STARTED_INTENT = 2;
	public static int STATE_INVALID_TOKEN = 3;

	protected AccountManager mAccountManager;
	protected Account mActiveAccount;
	protected MCAccountListener mCurrentListener;
	protected int mStateNow;
	protected String mActiveToken;
	public String AUTH_TOKEN_TYPE = "ah";

	public MCAccountManager()
	{
		mAccountManager = AccountManager.get(SDLActivity.mSingleton);
		mActiveAccount = null;
		mCurrentListener = null;
		mStateNow = STATE_NONE;
		mActiveToken = "";
	}

	public void OnResume()
	{
		// If the activity has resumed and we were about to request token
		// Then request it again
		if (mCurrentListener != null && mStateNow == STATE_STARTED_INTENT)
		{
			// Requests a token for the same account again; the callback sees STATE_STARTED_INTENT
			// and treats a second consent intent as a refusal instead of launching it again.
			mAccountManager.getAuthToken(mActiveAccount, AUTH_TOKEN_TYPE, true, new GetAuthTokenCallback(), null);
		}
	}

	/**
	 * Returns the first Google account's name, or only the text before the first @ when full is
	 * false; a name without @ comes back whole. With no accounts it returns an empty string. The
	 * account count, or -2 when there are none, goes to PlayServiceHelper.Report.
	 */
	public String GetPrefferedGoogleAccountID(boolean full)
	{
		Account[] aAccounts = mAccountManager.getAccountsByType("com.google");
		String aToReturn = "";
		
		if(aAccounts.length <= 0)
		{	
			PlayServiceHelper.Report(-2, "");
		}
		else
		{
			PlayServiceHelper.Report(aAccounts.length, "");
			if (full)
			{
				aToReturn = aAccounts[0].name;
			}
			else
			{
				aToReturn = aAccounts[0].name.split("\\@")[0];
			}
		}		
		
		return aToReturn;
	}
	
	public void GetGoogleAccountID(MCAccountListener theListener)
	{
		// A request already in flight is not cancelled; its listener is only replaced, so the
		// newest listener alone hears the result.
		if (mCurrentListener != null)
		{
			IntLog.d("gauth", "Listener already exists");
		}
		mCurrentListener = theListener;
		
		try
		{
			Account[] aAccounts = mAccountManager.getAccountsByType("com.google");
			
			LocalSettings.SetSetting("account_count", aAccounts.length);
			
			String aSavedAccount = GetLoggedUser();
			
			if(!aSavedAccount.equalsIgnoreCase(""))
			{
				Account aStillExists = null;
				
				// Matching ignores case and does not stop at the first hit, so the last matching
				// account is the one used.
				for(int i = 0; i < aAccounts.length; i++)
				{
					if(aAccounts[i].name.equalsIgnoreCase(aSavedAccount))
					{
						aStillExists = aAccounts[i];
					}
				}
				
				// The saved account may need renewed consent too, so its request may launch the
				// consent intent as well.
				if(aStillExists != null)
				{
					mActiveAccount = aStillExists;
					mStateNow = STATE_REQUESTED_KEY;
					mAccountManager.getAuthToken(aStillExists, AUTH_TOKEN_TYPE, true, new GetAuthTokenCallback(), null);
					return;
				}
			}		
			
			// Also set before the chooser dialog, so a token requested from the dialog can still
			// open the consent screen once.
			mStateNow = STATE_REQUESTED_KEY;
			SDLMain.mcSetFlags(952, aAccounts.length);
			
			// With no account only a notice is shown, and the listener is not called on this path.
			if (aAccounts.length == 0)
			{
				AlertDialog.Builder aBuilder = new AlertDialog.Builder(SDLActivity.mSingleton);
				aBuilder.setMessage("You don't have a Google Play account. Please create one to start playing My Country Online with your friends!");
				aBuilder.setNeutralButton("OK", null);
				aBuilder.create().show();
			}
			else if (aAccounts.length == 1)
			{
				mActiveAccount = aAccounts[0];
				mAccountManager.getAuthToken(aAccounts[0], AUTH_TOKEN_TYPE, true, new GetAuthTokenCallback(), null);
			}
			else
			{
				IntLog.d("gauth", "Select profile dialog");
                SelectProfileDialog aDialog = new SelectProfileDialog(SDLActivity.mSingleton, aAccounts);
                aDialog.show();
			}
		}
		catch (Exception ex)
		{
			IntLog.d("gauth", "Can't retreive google account id: " + ex.toString() + " message: " + ex.getMessage());
			
			// Any failure while reading accounts or preferences reaches the listener as empty
			// strings.
			if(mCurrentListener != null)
			{
				mCurrentListener.GotGoogleID("", "");
			}
		}
	}
	
	public void LogOut()
	{
		// Invalidates the token kept from the last success, which is empty until one arrives. It
		// then clears the saved user, so the next login does not pick that account automatically.
		InvalidateToken();
		SaveLoggedUser("");		
	}
	
	public void InvalidateToken()
	{
		mAccountManager.invalidateAuthToken("com.google", mActiveToken);
	}
	
	public void SaveLoggedUser(String theUser)
	{
		try
		{
			// commit writes synchronously; on any exception the value is only logged.
			SharedPreferences aPrefs = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", Context.MODE_PRIVATE);
			SharedPreferences.Editor aEditor = aPrefs.edit();
			aEditor.putString("UserID", theUser);
			aEditor.commit();
		}
		catch(Exception ex)
		{
			IntLog.d("gauth", "Cannot save logged user: " + theUser);
		}		
	}
	
	/**
	 * Returns an empty string when nothing is saved or the preferences cannot be read, which
	 * GetGoogleAccountID treats as no saved user.
	 */
	public String GetLoggedUser()
	{
		String savedUser = "";	
		
		try
		{
			SharedPreferences aPrefs = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", Context.MODE_PRIVATE);
			savedUser = aPrefs.getString("UserID", "");
		}
		catch(Exception ex)
		{
			IntLog.d("gauth", "Cannot get logged user");
		}
		
		return savedUser;
	}
	
	private class GetAuthTokenCallback implements AccountManagerCallback
	{
		@Override
		public void run(AccountManagerFuture result)
		{
			IntLog.d("gauth", "Got auth token callback");
			try
			{
				// getResult throws if the request failed or was cancelled; the catch below then
				// reports empty strings and resets the state.
				Bundle bundle = (Bundle) result.getResult();

				Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
				if (intent != null)
				{
					// User input required
					if(mStateNow == STATE_REQUESTED_KEY)
					{
						// Consent is launched only once per request; OnResume repeats the token
						// request when the activity comes back.
						mStateNow = STATE_STARTED_INTENT;
						SDLActivity.mSingleton.startActivity(intent);
						IntLog.d("gauth", "Requesting user input");
					}
					else
					{
						if(mCurrentListener != null)
						{
							mCurrentListener.GotGoogleID("", "");
						}
						
						mCurrentListener = null;
						mActiveAccount = null;
						mStateNow = STATE_NONE;						
						IntLog.d("gauth", "Failed to get user token - probably he denied");
					}
				}
				else
				{
					String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					IntLog.d("gauth", "Got auth token, authentication succeeded");
					
					// Saving the name makes the next GetGoogleAccountID reuse this account without
					// asking.
					SaveLoggedUser(mActiveAccount.name);
					
					if(mCurrentListener != null)
					{
						mCurrentListener.GotGoogleID(mActiveAccount.name, auth_token);
					}
					
					SDLMain.SetCurrentLoggedUser(mActiveAccount.name, SDLMain.mRewriteUser ? 1 : 0);
					
					// The token is kept for InvalidateToken; everything else is cleared, so the
					// next request starts from STATE_NONE.
					mActiveToken = auth_token;
					mCurrentListener = null;
					mActiveAccount = null;
					mStateNow = STATE_NONE;
				}
			}
			catch (Exception ex)
			{
				if(mCurrentListener != null)
				{
					mCurrentListener.GotGoogleID("", "");
				}
				
				mCurrentListener = null;
				mActiveAccount = null;
				mStateNow = STATE_NONE;
				
				IntLog.d("gauth", "Got exception: " + ex.getMessage());
			}
		}
	}

	// Receives the account name and auth token, or empty strings on failure
	public interface MCAccountListener
	{
		public void GotGoogleID(String theID, String theToken);
	};

	/**
	 * Shows each account name as a text row of size 20, reusing a recycled view when one is given.
	 * getItem and getItemId return fixed null and 0, so rows can be mapped only by position.
	 */
	public class MCAccountAdapter extends BaseAdapter
	{
		private Context mContext;
		private Account[] mAccounts;

		public MCAccountAdapter(Context context, Account[] theAccounts)
		{
			mContext = context;
			mAccounts = theAccounts;
		}
		
		@Override
		public int getCount()
		{
			return mAccounts.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View aView = convertView;
					
			if(aView == null)
			{
				aView = new TextView(mContext);
			}
			
			((TextView)aView).setText(mAccounts[position].name);
			((TextView)aView).setTextSize(20);
			
			return aView;
		}
	}
	
	/**
	 * Lists the accounts as radio buttons; confirming requests a token for the checked one, and
	 * Back cancels the whole login.
	 */
	public class SelectProfileDialog extends Dialog
	{
		private LinearLayout mContent;
		private ScrollView mScroll;
		private Account[] mAccounts;

		public SelectProfileDialog(Context context, Account[] theAccounts)
		{
			super(context);
			mAccounts = theAccounts;
		}

		public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		@Override
		public void onBackPressed()
		{
			// Back reports empty strings and clears the listener, account and state, so a later
			// GetGoogleAccountID starts fresh.
			dismiss();
			
			if(mCurrentListener != null)
			{
				mCurrentListener.GotGoogleID("", "");
				mCurrentListener = null;
			}
			
			mActiveAccount = null;
			mStateNow = STATE_NONE;
			
			IntLog.d("gauth", "Dialog dismissed");
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			mContent = new LinearLayout(getContext());
			mContent.setOrientation(LinearLayout.VERTICAL);
			mContent.setPadding(0, 0, 0, 0);
			
			setTitle("Select your active profile:");
			
			final RadioGroup aGroup = new RadioGroup(getContext());
			// Buttons are added in array order and the group holds nothing else, so a button's
			// child index equals its index in mAccounts.
			for(int i = 0; i < mAccounts.length; i++)
			{
				RadioButton aButton = new RadioButton(getContext());
				aButton.setTag(mAccounts[i]);
				aButton.setText(mAccounts[i].name);
				aGroup.addView(aButton);
			}
			
			mContent.addView(aGroup);
			
			Button aButtonOK = new Button(getContext());
			aButtonOK.setText("Select profile");
			aButtonOK.setTextSize(15);
			
			final Dialog aDialog = this;
			
			aButtonOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int rbid = aGroup.getCheckedRadioButtonId();
					IntLog.d("gauth", "Selected id: " + rbid);
					
					// -1 means no button is checked; the dialog stays open until the player picks
					// one.
					if(rbid == -1)
					{
						AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
						aBuilder.setMessage("Select at least one profile");
						aBuilder.setNeutralButton("OK", null);
						aBuilder.create().show();
					}
					else
					{
						View rb = aGroup.findViewById(rbid);
						// Example: with three accounts and the second one checked, idx is 1 and
						// mAccounts[1] is requested.
						int idx = aGroup.indexOfChild(rb);
						if (idx >= 0)
						{
							mActiveAccount = mAccounts[idx];
							mAccountManager.getAuthToken(mActiveAccount, AUTH_TOKEN_TYPE, true, new GetAuthTokenCallback(), null);
						}
						// The dialog closes after a valid pick; the result arrives later through
						// GetAuthTokenCallback.
						aDialog.dismiss();
					}
				}
			});
			
			LinearLayout.LayoutParams aParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			aParams.gravity = Gravity.CENTER_HORIZONTAL;
			aButtonOK.setLayoutParams(aParams);
			
			mContent.addView(aButtonOK);

			mScroll = new ScrollView(SDLActivity.mSingleton);
			mScroll.addView(mContent);
			setContentView(mScroll);
			
		}
	}
}
