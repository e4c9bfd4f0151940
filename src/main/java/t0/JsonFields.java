package t0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON field readers that give null for an absent key.
 */
public class JsonFields {

	public static String getString(String key, JSONObject obj) {
		return obj.optString(key, null);
	}

	public static JSONArray getArray(String key, JSONObject obj) {
		// Also gives null when the value is present but is not an array.
		return obj.optJSONArray(key);
	}

	public static boolean isNullOrEmpty(String s) {
		return (s == null) || s.isEmpty();
	}
}
