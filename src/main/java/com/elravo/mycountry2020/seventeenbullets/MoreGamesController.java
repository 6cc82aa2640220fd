/*
 * Builds a list of other games to promote and marks each one as not installed, installed or
 * needing an update. It does this by comparing the server's latest build with the version code
 * installed on the device. updateMoreGames first snapshots the installed non-system packages, then
 * posts a request whose data array handleMoreGames turns into mPackageList, which ListViewAdapter
 * renders. IconDownloader then fetches icons one at a time into imageSoftCache and refreshes the
 * adapter after each one. A weakly held delegate hears success or failure and each button press.
 */
package com.elravo.mycountry2020.seventeenbullets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elravo.mycountry2020.IntLog;
import com.elravo.mycountry2020.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreGamesController {
	private static final String MG_URL = "http://offers.example/ourgames.php";

	public static final String PREFERENCES = "OfferWallPrefrences";
	public static final String EMU_DEVICE_ID = "emuDevID";

	/**
	 * One entry serves two roles: an installed package in mInstalledPackages, where mBuild is the
	 * device's versionCode, or an offered game in mPackageList, where mBuild is the server's
	 * latestBuild.
	 */
	private class AppInfo {
		public static final int APPSTATUS_NOT_INSTALLED = 0;
		public static final int APPSTATUS_INSTALLED = 1;
		public static final int APPSTATUS_NEEDS_UPDATE = 2;

		String mPackageName;
		String mName;
		String mDesc;
		Intent mLaunchIntent;
		String mAppUrl;
		String mIconUrl;
		int mAppStatus;
		int mBuild;

		public AppInfo(String packageName, String name, String desc, Intent launchIntent,
					   int appStatus, int build) {
			mPackageName = packageName;
			mName = name;
			mDesc = desc;
			mLaunchIntent = launchIntent;
			mAppStatus = appStatus;
			mBuild = build;
		}

		public String getName() { return mName; }

		public String getPackageName() {
			return mPackageName;
		}

		public String getDesc() { return mDesc; }

		public int getAppStatus() { return mAppStatus; }

		public void setAppStatus(int status) {
			mAppStatus = status;
		}

		public int getBuild() { return mBuild; }

		public Intent getLaunchIntent() { return mLaunchIntent; }

		public void setLaunchIntent(Intent intent) { mLaunchIntent = intent; }

		public Intent getMarketIntent() {
			String s = (mAppUrl == null) ? ("market://details?id=" + mPackageName) : mAppUrl;
			return new Intent(Intent.ACTION_VIEW, Uri.parse(s));
		}

		public String getAppUrl() { return mAppUrl; }

		public void setAppUrl(String appUrl) { mAppUrl = appUrl; }

		public String getIconUrl() { return mIconUrl; }

		public void setIconUrl(String iconUrl) { mIconUrl = iconUrl; }
	}

	private ArrayList<AppInfo> mPackageList = new ArrayList<AppInfo>();

	private IconDownloader mDownloader;

	/**
	 * Keyed by package name. Soft references let the runtime reclaim bitmaps under memory
	 * pressure; getView then drops the dead entry.
	 */
	final HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Weak, so the controller does not keep the delegate alive; every use checks both the
	 * reference and its referent for null.
	 */
	WeakReference<MoreGamesDelegate> mDelegate;

	public void setDelegate(MoreGamesDelegate newDelegate) {
		if (newDelegate != null) mDelegate = new WeakReference<MoreGamesDelegate>(newDelegate);
		else mDelegate = null;
	}

	public interface MoreGamesDelegate {
		void onSuccess();
		void onFailure();
		void OnGameCalled();
	}

	private final Activity mActivity;
	private ListViewAdapter mAdapter;

	/**
	 * Installed packages by name, read by packageStatus and packageIntent; filled by
	 * listInstalledPackages and onPackageChanged.
	 */
	private HashMap<String, AppInfo> mInstalledPackages = new HashMap<String, AppInfo>();

	public MoreGamesController(Activity activity) {
		mActivity = activity;
		mAdapter = new ListViewAdapter(mActivity);
	}

	/**
	 * Refreshes one package's entry. NameNotFoundException means it is no longer installed, so the
	 * entry is removed and later status checks report APPSTATUS_NOT_INSTALLED.
	 */
	protected void addInstalledPackageInfo(String packageName) {
		final PackageManager pm = mActivity.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
			AppInfo info = new AppInfo(packageName, "", "", pm.getLaunchIntentForPackage(packageName),
					AppInfo.APPSTATUS_INSTALLED, pInfo.versionCode);
			mInstalledPackages.put(packageName, info);
		} catch (final PackageManager.NameNotFoundException e) {
			mInstalledPackages.remove(packageName);
		}
	}

	protected void listInstalledPackages() {
		final PackageManager pm = mActivity.getPackageManager();
		//get a list of installed apps.
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo packageInfo : packages) {
			String packageName = packageInfo.packageName;
			// System apps and updated system apps are left out of the snapshot.
			if ((packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) continue;

			addInstalledPackageInfo(packageName);
		}
	}

	protected int packageStatus(String packageName, int build) {
		AppInfo info = mInstalledPackages.get(packageName);
		// Example: installed versionCode 5 with server build 7 gives APPSTATUS_NEEDS_UPDATE;
		// server build 5 or lower gives APPSTATUS_INSTALLED.
		if (info != null) return (build > info.getBuild()) ? AppInfo.APPSTATUS_NEEDS_UPDATE : AppInfo.APPSTATUS_INSTALLED;
		return AppInfo.APPSTATUS_NOT_INSTALLED;
	}

	protected Intent packageIntent(String packageName) {
		AppInfo info = mInstalledPackages.get(packageName);
		if (info != null) return info.getLaunchIntent();
		return null;
	}

	/**
	 * Replaces mPackageList with the server's entries. package, name, latestBuild and iconUrl are
	 * read on every entry, while desc and appUrl are optional. An entry holding a value of the
	 * wrong type is skipped through the ClassCastException catch. Returns whether at least one
	 * entry was kept.
	 */
	public boolean handleMoreGames(ArrayList<HashMap<String, Object>> responseArray) {
		ArrayList<String> downloadIcons = new ArrayList<String>();
		mPackageList.clear();
		for (HashMap<String,Object> group: responseArray) {
			try {
				String packageName = (String)group.get("package");
				String name = (String)group.get("name");
				String desc = null;
				if (group.containsKey("desc")) desc = (String)group.get("desc");
				String appUrl = null;
				if (group.containsKey("appUrl")) appUrl = (String)group.get("appUrl");
				int latestBuild = ((Integer)group.get("latestBuild")).intValue();
				String iconUrl = (String)group.get("iconUrl");

				int status = packageStatus(packageName, latestBuild);
				Intent launchIntent = null;
				if (status!=AppInfo.APPSTATUS_NOT_INSTALLED) {
					launchIntent = packageIntent(packageName);
				}

				AppInfo info = new AppInfo(packageName, name, desc, launchIntent, status, latestBuild);
				info.setIconUrl(iconUrl);
				info.setAppUrl(appUrl);
				mPackageList.add(info);
				// downloadIcons gets one URL per kept entry, in the same order as mPackageList;
				// IconDownloader relies on matching indices.
				downloadIcons.add(iconUrl);
			} catch (final ClassCastException e) {
				//wrong data format
			}
		}

		mAdapter.notifyDataSetChanged();

		// Cancelling the previous downloader makes its pending callbacks return without touching
		// the cache.
		if (mDownloader != null) mDownloader.cancel();
		mDownloader = new IconDownloader();
		mDownloader.go(downloadIcons);

		return mPackageList.size() > 0;
	}

	protected void onGotMoreGames(boolean success) {
		if (mDelegate!=null) {
			MoreGamesDelegate delegate = mDelegate.get();
			if (delegate != null) {
				if (success) delegate.onSuccess();
				else delegate.onFailure();
			}
		}
	}

	protected int getCurrentBuild() {
		// Stays -1 when the package info cannot be read, and is sent as vercode.
		int versionNumber = -1;
		try {
			PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),0);
			versionNumber = pinfo.versionCode;
		} catch (final Exception e) {
			//cant get current build
		}
		return versionNumber;
	}

	public void updateMoreGames() {
		listInstalledPackages();


		String request = "mg&platform=android";
		request += "&proj="+mActivity.getPackageName();
		request += "&vercode="+String.valueOf(getCurrentBuild());

		SharedPreferences settings = mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// offerUdid is added only when the preference exists and reads as a String.
		if (settings.contains(EMU_DEVICE_ID)) {
			String offerUdid = null;
			try {
				offerUdid = settings.getString(EMU_DEVICE_ID, "");
			} catch (final ClassCastException e) {
				//shouldn't happen
			}
			if (offerUdid != null) request += "&offerUdid=" + offerUdid;
		}

		Log.d("ACH", MG_URL + " /// " + request);

		RequestManager.instance().sendPostRequest(MG_URL, request, 10000, 2,
		new RequestManager.RequestListener() {
			@Override
			public void onSuccess(final int statusCode, final byte[] theData) {
				final String dataString = new String(theData);
				final HashMap<String, Object> dataParams = RequestManager.instance().parseJSONResponse(statusCode, dataString);

				// A response that does not parse, or one carrying an error key, counts as failure.
				if (dataParams == null || dataParams.containsKey("error")) {
					IntLog.v("MoreGamesController", "bad response for moregames");
					onGotMoreGames(false);
					return;
				}

				try {
					// A data value that is not a list lands in the catch below and also counts as
					// failure.
					final ArrayList<HashMap<String, Object>> responseArray = (ArrayList<HashMap<String, Object>>) dataParams.get("data");
					if (null == responseArray) {
						onGotMoreGames(false);
						return;
					}

					onGotMoreGames(handleMoreGames(responseArray));
				} catch (final ClassCastException e) {
					onGotMoreGames(false);
				}
			}

			@Override
			public void onFailure() {
				IntLog.v("MoreGamesController", "failed to get moregames");
				onGotMoreGames(false);
			}

			@Override
			public void onDataReceived(final ByteArrayOutputStream bos) {
			}

			@Override
			public boolean getCancelFlag() {
				return false;
			}
		});
	}

	/**
	 * Reads mPackageList and imageSoftCache of the enclosing controller directly, so any change to
	 * them must be followed by notifyDataSetChanged.
	 */
	public class ListViewAdapter extends BaseAdapter {
		private Context mContext;

		public ListViewAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return mPackageList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void clearImageCache() {
			imageSoftCache.clear();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A recycled row is reused, so every field below is reset on each call to avoid
			// showing stale content.
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.moregames_cell, parent, false);
			}

			mActivity.getResources();
			final TextView txtPackageCaption = (TextView)view.findViewById(R.id.package_caption);
			TextView txtDesc = (TextView)view.findViewById(R.id.package_desc);
			final ImageView imageView = (ImageView)view.findViewById(R.id.image);

			AppInfo info = mPackageList.get(pos);
			txtPackageCaption.setText(info.getName());
			String s = info.getDesc();
			if (s == null || s.length()==0) {
				txtDesc.setVisibility(View.GONE);
			} else {
				txtDesc.setVisibility(View.VISIBLE);
				txtDesc.setText(s);
			}

			Button button = (Button)view.findViewById(R.id.button_action);

			// If the status matches none of the cases, it stays 0 and the button gets no drawable.
			int buttonDrawableId = 0;
			switch(info.getAppStatus()) {
				case AppInfo.APPSTATUS_NOT_INSTALLED:
					buttonDrawableId = R.drawable.install;
					break;
				case AppInfo.APPSTATUS_INSTALLED:
					buttonDrawableId = R.drawable.play;
					break;
				case AppInfo.APPSTATUS_NEEDS_UPDATE:
					buttonDrawableId = R.drawable.update;
					break;
			}
			button.setBackgroundResource(buttonDrawableId);

			// The click looks the entry up by position at click time, so it sees status changes
			// made after binding.
			final int fPosition = pos;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppInfo info = mPackageList.get(fPosition);
					try {
						final int status = info.getAppStatus();
						// Only APPSTATUS_INSTALLED launches the game; not installed and needs
						// update both open the store page.
						Intent intent = (status==AppInfo.APPSTATUS_INSTALLED) ? info.getLaunchIntent() : info.getMarketIntent();
						mActivity.startActivity(intent);
					} catch(final ActivityNotFoundException e) {
						// When nothing can handle the intent, the entry is rechecked against the
						// device, which may change its button.
						onPackageChanged(info.getPackageName());
					}
					// The delegate is told even if starting the activity failed.
					try {
						if (mDelegate!=null) {
							MoreGamesDelegate delegate = mDelegate.get();
							if (delegate != null) delegate.OnGameCalled();
						}
					} catch (final Exception e) {
						//something wrong
					}
				}
			});

			// The icon is shown only while its cached bitmap is alive; otherwise the view is made
			// INVISIBLE, which keeps its layout space.
			SoftReference<Bitmap> imageSoftRef = imageSoftCache.get(info.getPackageName());
			if (imageSoftRef != null) {
				Bitmap image = imageSoftRef.get();
				if (image != null) {
					imageView.setImageBitmap(image);
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageSoftCache.remove(info.getPackageName());
					imageView.setVisibility(View.INVISIBLE);
				}
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}

			return view;
		}
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Re-reads the package from the device and updates only the first matching list entry, then
	 * refreshes the adapter.
	 */
	public void onPackageChanged(String packageName) {
		addInstalledPackageInfo(packageName);

		//something was installed or changed. In any case we should recheck our more games
		for (AppInfo info : mPackageList) {
			if (info.getPackageName().equals(packageName)) {
				int status = packageStatus(packageName, info.getBuild());
				info.setAppStatus(status);
				Intent launchIntent = null;
				if (status!=AppInfo.APPSTATUS_NOT_INSTALLED) {
					launchIntent = packageIntent(packageName);
				}
				info.setLaunchIntent(launchIntent);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Downloads icons one request at a time; each success or failure callback stores a bitmap and
	 * then starts the next download.
	 */
	public class IconDownloader {
		private ArrayList<String> mIconsToDownload = new ArrayList<String>();
		private int mCurrentIconIndex;
		/**
		 * Volatile, so a cancel() call is seen by request callbacks on whatever thread they run.
		 */
		private volatile boolean mCancelFlag;

		public void go(ArrayList<String> urls) {
			mIconsToDownload = urls;
			mCancelFlag = false;
			mCurrentIconIndex = 0;

			downloadIcons();
		}

		/**
		 * Missing or undecodable data falls back to the noicon drawable, so a failed game still
		 * gets a cached image and is not fetched again.
		 */
		protected void onGotIcon(byte[] data, String packageName) {
			if (packageName == null) return;
			Bitmap bitmap = null;
			if (data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
			} else bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);

			if (bitmap == null) return;
			imageSoftCache.put(packageName, new SoftReference<Bitmap>(bitmap));
			mAdapter.notifyDataSetChanged();
		}

		public void cancel() {
			mCancelFlag = true;
		}

		public void downloadIcons() {
			if (mCancelFlag) return;
			//skip already downloaded ones
			String packageName = null;
			// Skips entries whose icon is already cached; it indexes mPackageList with the counter
			// for mIconsToDownload, relying on the two lists matching.
			while(mCurrentIconIndex<mIconsToDownload.size()) {
				AppInfo info = mPackageList.get(mCurrentIconIndex);
				packageName = info.getPackageName();

				SoftReference<Bitmap> imageSoftRef = imageSoftCache.get(packageName);
				if (imageSoftRef != null) mCurrentIconIndex++;
				else break;
			}

			//all downloaded
			if (mCurrentIconIndex >= mIconsToDownload.size()) return;

			final String fPackageName = packageName;
			// The index is post-incremented so the next call resumes after this icon; fPackageName
			// records which cache key the result belongs to.
			RequestManager.instance().sendGetRequest(mIconsToDownload.get(mCurrentIconIndex++), "", 15*1000, 2,
			new RequestManager.RequestListener() {
				@Override
				public void onSuccess(final int aStatusCode, final byte[] data) {
					if (mCancelFlag) return;
					onGotIcon(data, fPackageName);
					downloadIcons();
				}
				@Override
				public void onFailure() {
					if (mCancelFlag) return;
					onGotIcon(null, fPackageName);
					downloadIcons();
				}
				@Override
				public void onDataReceived(ByteArrayOutputStream bos) {

				}
				@Override
				public boolean getCancelFlag() {
					// Lets RequestManager see cancellation of the current download.
					return mCancelFlag;
				}
			});
		}
	}
}
