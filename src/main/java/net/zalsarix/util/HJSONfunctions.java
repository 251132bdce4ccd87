/*
 * Converts org.json trees recursively into plain Java collections: objects become HashMaps, arrays
 * become ArrayLists, and every other value becomes a String. arrayToMap keys the top array by
 * index instead, though arrays nested inside it still become lists.
 */
package net.zalsarix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns org.json values into HashMaps and ArrayLists; nested objects and arrays are converted the
 * same way, every other value becomes its String.
 */
public class HJSONfunctions {

	public static HashMap<String, Object> fromJson(JSONObject json) throws JSONException {
		return objectToMap(json);
	}

	public static HashMap<String, Object> objectToMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Recursion through convert reaches every depth, so the result holds no org.json
			// objects at all.
			map.put(key, convert(json.get(key)));
		}
		return map;
	}

	public static ArrayList<Object> arrayToList(JSONArray json) throws JSONException {
		ArrayList<Object> list = new ArrayList<Object>();
		for (int i = 0; i < json.length(); i++)
			list.add(convert(json.get(i)));
		return list;
	}

	/**
	 * Keys are the indexes as Strings: "0", "1", ...
	 */
	public static HashMap<String, Object> arrayToMap(JSONArray json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < json.length(); i++)
			map.put(String.valueOf(i), convert(json.get(i)));
		return map;
	}

	private static Object convert(Object value) throws JSONException {
		if (value instanceof JSONObject)
			return objectToMap((JSONObject) value);
		if (value instanceof JSONArray)
			return arrayToList((JSONArray) value);
		// Numbers and booleans become their text, for example 7 gives "7" and true gives "true";
		// JSON null, held as JSONObject.NULL, gives "null".
		return String.valueOf(value);
	}
}
