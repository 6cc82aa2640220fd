/*
 * Keeps the session in memory and in the app's preferences without the Facebook SDK's checks:
 * opening a session that is already opened, or asking for new permissions while the session is
 * closed or a login is pending, starts the login screen here, where the Facebook SDK throws
 * UnsupportedOperationException.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session: the sign-in state, token, expiry and permissions. The
 * token is cached in the app's preferences; a session made while a cached token lasts starts in
 * CREATED_TOKEN_LOADED and opens from it without the login screen. Otherwise opening, or asking
 * for new permissions, starts the login screen (LoginActivity) for its result, which comes back
 * through onActivityResult. State changes reach the callbacks on the main thread.
 */
public class Session {
	static final String TOKEN = "token";
	static final String EXPIRES = "expires";
	static final String PERMISSIONS = "permissions";
	static final String AUDIENCE = "audience";
	private static final String STATE = "state";
	private static final String SAVED = "com.facebook.Session";
	private static final int REQUEST_CODE = 0xface;

	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity activity;
		List<String> permissions = new ArrayList<String>();
		SessionDefaultAudience audience;
		StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			this.audience = audience;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest extends OpenRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity);
			setPermissions(permissions);
		}
	}

	private final SharedPreferences cache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String token;
	private Date expires;
	private List<String> permissions = new ArrayList<String>();
	private OpenRequest pending;

	public Session(Context context) {
		cache = context.getSharedPreferences(SAVED, Context.MODE_PRIVATE);
		if (cache.getString(TOKEN, null) != null && cache.getLong(EXPIRES, 0) > System.currentTimeMillis()) {
			token = cache.getString(TOKEN, null);
			expires = new Date(cache.getLong(EXPIRES, 0));
			permissions = new ArrayList<String>(Arrays.asList(TextUtils.split(cache.getString(PERMISSIONS, ""), ",")));
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Makes a session for the activity and opens it, if a cached token or the login screen may. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI)
			return null;
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/** The session saveSession put in the bundle, or null. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		// The caching strategy is ignored here, while the Facebook SDK gives the restored session
		// that strategy for its token cache.
		Bundle saved = bundle.getBundle(SAVED);
		if (saved == null)
			return null;
		Session session = new Session(context);
		session.state = SessionState.valueOf(saved.getString(STATE));
		session.token = saved.getString(TOKEN);
		session.expires = new Date(saved.getLong(EXPIRES));
		session.permissions = saved.getStringArrayList(PERMISSIONS);
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session == null)
			return;
		Bundle saved = new Bundle();
		saved.putString(STATE, session.state.name());
		saved.putString(TOKEN, session.token);
		saved.putLong(EXPIRES, session.expires == null ? 0 : session.expires.getTime());
		saved.putStringArrayList(PERMISSIONS, new ArrayList<String>(session.permissions));
		bundle.putBundle(SAVED, saved);
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		addCallback(callback);
		permissions = new ArrayList<String>(accessToken.permissions);
		setToken(accessToken.token, accessToken.expires);
		change(SessionState.OPENED, null);
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			change(SessionState.OPENED, null);
		} else {
			state = SessionState.OPENING;
			authorize(request);
		}
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		authorize(request);
	}

	/** Takes the login screen's result; false when it is not one. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || pending == null)
			return false;
		boolean newPermissions = pending instanceof NewPermissionsRequest;
		pending = null;
		if (resultCode != Activity.RESULT_OK) {
			change(newPermissions ? state : SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Login canceled"));
			return true;
		}
		for (String permission : data.getStringArrayListExtra(PERMISSIONS))
			if (!permissions.contains(permission))
				permissions.add(permission);
		setToken(data.getStringExtra(TOKEN), new Date(data.getLongExtra(EXPIRES, 0)));
		change(newPermissions ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
		return true;
	}

	public void close() {
		// This stub always moves to CLOSED and tells the callbacks, unlike the Facebook SDK, which
		// gives CLOSED_LOGIN_FAILED while the session is still being created or opened and does
		// nothing once it is closed.
		change(SessionState.CLOSED, null);
	}

	public void closeAndClearTokenInformation() {
		cache.edit().clear().commit();
		token = null;
		close();
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return token;
	}

	public Date getExpirationDate() {
		return expires;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	private void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	private void authorize(OpenRequest request) {
		pending = request;
		Intent intent = new Intent(request.activity, LoginActivity.class)
				.putStringArrayListExtra(PERMISSIONS, new ArrayList<String>(request.permissions))
				.putExtra(AUDIENCE, request.audience == null ? null : request.audience.name());
		request.activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private void setToken(String token, Date expires) {
		this.token = token;
		this.expires = expires;
		cache.edit().putString(TOKEN, token).putLong(EXPIRES, expires.getTime())
				.putString(PERMISSIONS, TextUtils.join(",", permissions)).commit();
	}

	private void change(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
	}
}
