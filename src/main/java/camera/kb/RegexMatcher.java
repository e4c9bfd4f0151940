package camera.kb;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Camera KB string matcher: {"regex": "..."} matches a
 * device string that the whole pattern matches.
 */
public class RegexMatcher {

	public final Pattern pattern;

	public RegexMatcher(JSONObject spec) {
		// A spec without a regex key falls back to an empty pattern.
		pattern = Pattern.compile(spec.optString("regex", ""));
	}
}
