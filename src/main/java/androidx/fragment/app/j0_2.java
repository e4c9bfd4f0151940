package androidx.fragment.app;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Camera KB string matcher, a project class under this package name: {"regex": "..."} matches a
 * device string that the whole pattern matches.
 */
public class j0_2 {

	public final Pattern pattern;

	public j0_2(JSONObject spec) {
		pattern = Pattern.compile(spec.optString("regex", ""));
	}
}
