package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's Graph object: a JSON object answered by the graph. */
public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public Object getProperty(String name) {
		return json.opt(name);
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
