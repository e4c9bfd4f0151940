package camera.kb;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;

import m1.DmsdkVersion;
import p.KnowledgeBase;

/**
 * Camera knowledge base for this device: the KB JSON, the values rules are filtered on, and the
 * result of the rule chosen by CameraSizeSelector.
 */
public class CameraRuleEngine {

	/**
	 * Shared by every engine; nothing in this class sets it.
	 */
	public static KnowledgeBase currentKb = null;

	/** Version of this SDK, as DMSDetectorView.getSdkVersion gives it. */
	public static DmsdkVersion sdkVersion = new DmsdkVersion("3.3");
	/**
	 * Read once, when the class loads, from the running OS release string.
	 */
	public static DmsdkVersion osVersion = new DmsdkVersion(Build.VERSION.RELEASE);

	public static String brand = Build.BRAND;
	public static String hardware = Build.HARDWARE;
	public static String manufacturer = Build.MANUFACTURER;

	public final String kbJson;

	public final KbParser parser = new KbParser();

	public RuleResult result = null;

	public CameraRuleEngine(String kbJson) {
		this.kbJson = kbJson;
	}

	/**
	 * Engine over the given KB JSON.
	 */
	public static CameraRuleEngine load(String key) {
		// The argument is used as the KB JSON itself; nothing is looked up by it.
		return new CameraRuleEngine(key);
	}

	/**
	 * Returns null when the KB JSON does not parse.
	 */
	public KnowledgeBase loadKnowledgeBase() {
		try {
			// Parsed again on every call; the result is not kept.
			return parser.parseKnowledgeBase(kbJson);
		} catch (JSONException e) {
			Log.e("CameraRuleEngine", "Camera Settings KB not parsed: " + e.getMessage());
			return null;
		}
	}

	public boolean matches(RegexMatcher matcher, MatchSubject subject) {
		// A null subject value never matches, and the whole value must fit the pattern, not just
		// part of it.
		return (subject.value != null) && matcher.pattern.matcher(subject.value).matches();
	}
}
