package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Facebook Graph service, which can't be reached here: a small graph kept in
 * memory. A login issues a token for the device's account; "me" is the token's user. What is
 * posted to an object's edge becomes a new object that can be read back (by id, or in the edge's
 * "data") and deleted; byte[] fields (pictures) are kept as raw data, which is no graph object.
 * A call without a token the graph issued, or on an unknown object, is a Graph error.
 */
final class Graph {
	private static final Map<String, Map<String, Object>> objects = new HashMap<String, Map<String, Object>>();
	private static final Map<String, List<String>> edges = new HashMap<String, List<String>>();
	private static final Map<String, byte[]> media = new HashMap<String, byte[]>();
	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static long lastId = 100000;
	private static String account;

	static {
		objects.put("app", new HashMap<String, Object>(Collections.singletonMap("id", "app")));
	}

	private Graph() {}

	/** Signs the device's account in (made at the first login) and issues a new token for it. */
	static synchronized String login() {
		if (account == null)
			account = add(null, null, null);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, account);
		return token;
	}

	/** Adds an app event to the app's "activities" edge. */
	static synchronized void event(String name, Double sum, Bundle params) {
		Bundle fields = params == null ? new Bundle() : new Bundle(params);
		fields.putString("event", name);
		if (sum != null)
			fields.putDouble("sum", sum);
		add("app", "activities", fields);
	}

	/** Answers one Graph call made with the given token. */
	static synchronized Response call(String token, String path, Bundle params, HttpMethod method) {
		String user = token == null ? null : tokens.get(token);
		if (user == null)
			return error(190, "OAuthException", "Invalid OAuth access token.");
		String[] parts = path.replaceFirst("^/", "").split("/");
		String id = parts[0].equals("me") ? user : parts[0];
		String edge = parts.length > 1 ? parts[1] : null;
		if (!objects.containsKey(id) || parts.length > 2)
			return error(803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + path);
		if ("custom_audience_third_party_id".equals(edge) && method == HttpMethod.GET) {
			Map<String, Object> owner = objects.get(user);
			if (!owner.containsKey(edge))
				owner.put(edge, UUID.randomUUID().toString());
			return answer(Collections.singletonMap(edge, owner.get(edge)));
		}
		if (method == HttpMethod.POST && edge != null)
			return answer(Collections.singletonMap("id", add(id, edge, params)));
		if (method == HttpMethod.DELETE && edge == null) {
			objects.remove(id);
			return answer(Collections.singletonMap("success", true));
		}
		if (method != HttpMethod.GET)
			return error(100, "GraphMethodException", "Unsupported " + method + " request.");
		if (edge == null)
			return answer(objects.get(id));
		if (media.containsKey(id + "/" + edge))
			return new Response(null, null);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		if (edges.containsKey(id + "/" + edge))
			for (String item : edges.get(id + "/" + edge))
				if (objects.containsKey(item))
					data.add(objects.get(item));
		return answer(Collections.singletonMap("data", new JSONArray(data)));
	}

	/** Makes an object of the given fields, on the parent's edge if there is a parent; gives its id. */
	private static String add(String parent, String edge, Bundle fields) {
		String id = String.valueOf(++lastId);
		Map<String, Object> object = new HashMap<String, Object>();
		object.put("id", id);
		if (fields != null)
			for (String key : fields.keySet()) {
				Object value = fields.get(key);
				if (value instanceof byte[])
					media.put(id + "/" + key, (byte[]) value);
				else
					object.put(key, value);
			}
		objects.put(id, object);
		if (parent != null) {
			if (!edges.containsKey(parent + "/" + edge))
				edges.put(parent + "/" + edge, new ArrayList<String>());
			edges.get(parent + "/" + edge).add(id);
		}
		return id;
	}

	private static Response answer(Map<String, ?> fields) {
		return new Response(new GraphObject(new JSONObject(fields)), null);
	}

	private static Response error(int code, String type, String message) {
		return new Response(null, new FacebookRequestError(code, type, message));
	}
}
