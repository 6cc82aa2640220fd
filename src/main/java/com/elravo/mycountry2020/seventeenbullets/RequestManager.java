/*
 * Runs each request on a new thread, with the timeout used for both connect and read, and posts
 * the outcome to the main looper. A 2xx body is read fully into memory, then onDataReceived and
 * onSuccess run in that order. When the attempts run out, onFailure is called and no status is
 * passed. parseJSONResponse turns a JSON object reply into plain Java maps and lists.
 */
package com.elravo.mycountry2020.seventeenbullets;

import android.os.Handler;
import android.os.Looper;

import com.elravo.mycountry2020.IntLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Sends HTTP requests on their own threads, trying again up to the given number of retries, and
 * answers the listener on the main thread: onDataReceived and onSuccess for a 2xx answer, onFailure
 * otherwise, nothing once the listener's cancel flag is set.
 */
public class RequestManager {
	private static final String TAG = "RequestManager";

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	private static RequestManager mInstance;

	/**
	 * Posting to the main looper lets listeners touch views directly.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface RequestListener {
		void onSuccess(int statusCode, byte[] data);
		void onFailure();
		void onDataReceived(ByteArrayOutputStream bos);
		boolean getCancelFlag();
	}

	public static synchronized RequestManager instance() {
		if (mInstance == null) mInstance = new RequestManager();
		return mInstance;
	}

	public void sendPostRequest(String url, String body, int timeout, int retries, RequestListener listener) {
		send(url, body, timeout, retries, listener);
	}

	public void sendGetRequest(String url, String query, int timeout, int retries, RequestListener listener) {
		// The query is appended after "?" exactly as given, so it must already be encoded; an
		// empty query leaves url unchanged.
		send(query.length() == 0 ? url : url + "?" + query, null, timeout, retries, listener);
	}

	private void send(final String url, final String body, final int timeout, final int retries, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// retries counts extra tries: retries 2 allows 3 attempts, e.g. 500, then a
				// timeout, then 200 ends in onSuccess on the third. The cancel flag is checked
				// before each attempt.
				for (int attempt = 0; attempt <= retries && !listener.getCancelFlag(); attempt++) {
					HttpURLConnection conn = null;
					try {
						conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setConnectTimeout(timeout);
						conn.setReadTimeout(timeout);
						// A null body means GET; a body makes the request a form-encoded POST
						// written as UTF-8.
						if (body != null) {
							conn.setDoOutput(true);
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							OutputStream out = conn.getOutputStream();
							out.write(body.getBytes("UTF-8"));
							out.close();
						}
						int status = conn.getResponseCode();
						// continue still runs the finally block, so this connection is closed
						// before the next attempt.
						if (status / 100 != 2) {
							IntLog.d(TAG, "Answer " + status + " from " + url);
							continue;
						}
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						InputStream in = conn.getInputStream();
						byte[] buffer = new byte[4096];
						// Reads until -1, so the whole body is collected before answering.
						for (int n; (n = in.read(buffer)) != -1; ) bos.write(buffer, 0, n);
						in.close();
						answer(listener, status, bos);
						// return skips the failure answer after the loop.
						return;
					} catch (IOException e) {
						IntLog.d(TAG, "Request failed: " + url + ": " + e);
					} finally {
						if (conn != null) conn.disconnect();
					}
				}
				// Also reached when the cancel flag stopped the loop early; answer then drops the
				// callback.
				answer(listener, 0, null);
			}
		}).start();
	}

	private void answer(final RequestListener listener, final int status, final ByteArrayOutputStream bos) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again here because the listener can be cancelled while the post waits in
				// the queue.
				if (listener.getCancelFlag()) return;
				if (bos == null) {
					listener.onFailure();
				} else {
					listener.onDataReceived(bos);
					listener.onSuccess(status, bos.toByteArray());
				}
			}
		});
	}

	/** A JSON object answer as HashMap, ArrayList, Integer/Long/Double, Boolean and String values; null otherwise. */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> parseJSONResponse(int status, String text) {
		// A status outside 2xx gives null without parsing.
		if (status / 100 != 2) return null;
		try {
			Object value = toValue(new JSONTokener(text).nextValue());
			// A top-level JSON array, string or number also gives null.
			return (value instanceof HashMap) ? (HashMap<String, Object>) value : null;
		} catch (final JSONException e) {
			IntLog.d(TAG, "Bad JSON: " + e.getMessage());
			return null;
		}
	}

	private Object toValue(Object json) throws JSONException {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, toValue(object.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) list.add(toValue(array.get(i)));
			return list;
		}
		// JSONObject.NULL becomes null; numbers, booleans and strings pass through unchanged.
		return json == JSONObject.NULL ? null : json;
	}
}
