/*
 * Collects key/value pairs and serializes them with Gson as one JSON object, keys in order of
 * first put. A LinkedHashMap keeps an overwritten key at its old position: put a, b, then a again
 * writes {"a":…,"b":…}.
 */
package com.mellario.webapp.base;

import java.util.LinkedHashMap;

import com.google.gson.Gson;

/**
 * Ordered key -> value map sent as one JSON object. Values are kept as put; a second put of a key
 * replaces its value.
 */
public class WaJson {

	/**
	 * Package-private, so classes in this package can read or change the map directly, bypassing
	 * put.
	 */
	LinkedHashMap<String, Object> mMap = new LinkedHashMap<String, Object>();

	public static WaJson newWaJson() {
		return new WaJson();
	}

	public WaJson() {
	}

	public void put(String key, Object value) {
		mMap.put(key, value);
	}

	public Object get(String key) {
		return mMap.get(key);
	}

	public String toJson() {
		// A new Gson per call; values are serialized as Gson sees their runtime types.
		return new Gson().toJson(mMap);
	}
}
