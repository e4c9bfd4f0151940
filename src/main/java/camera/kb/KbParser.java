/*
 * Turns the knowledge-base JSON text into a KnowledgeBase of CameraRule objects, each with its
 * KbAction list, device regex matchers and version bounds. parseKnowledgeBase fills one cached
 * KnowledgeBase and returns it. getNestedObject wraps each optional matcher object in a
 * RegexMatcher.
 */
package camera.kb;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p.KnowledgeBase;
import t0.JsonFields;

public class KbParser {

	/**
	 * The same instance is refilled and returned by every parse, so references returned earlier
	 * see the newest values. Null or empty input returns it unchanged.
	 */
	public final KnowledgeBase kbCache = new KnowledgeBase(3);

	public JSONObject root;


	public KbParser() {}

	public final RegexMatcher getNestedObject(String key, JSONObject parent) {
		JSONObject result = null;

		try {
			result = parent.getJSONObject(key);
		} catch (JSONException e) {
			// Missing or not an object: leave result null.
		}

		// org.json throws when the key is missing or is not an object, so either case yields null.
		// CameraSizeSelector reads that null as no filter for brand, hardware and manufacturer.
		return (result != null) ? new RegexMatcher(result) : null;
	}

	public KnowledgeBase parseKnowledgeBase(String in) throws JSONException {

		if ((in != null) && !in.isEmpty()) {
			// Malformed JSON throws here, before the cache is touched.
			root = new JSONObject(in);

			JsonFields.getString("docType", root);
			kbCache.kbVersion = JsonFields.getString("kbVersion", root);
			kbCache.platform = JsonFields.getString("platform", root);

			JSONArray rulesArray = JsonFields.getArray("rules", root);
			ArrayList rules = null;

			// A missing or empty rules array leaves rules null, which CameraSizeSelector treats as
			// no rule applying.
			if ((rulesArray != null) && (rulesArray.length() > 0)) {
				rules = new ArrayList();
				for (int i=0; i<rulesArray.length(); i++) {
					CameraRule r = new CameraRule();
					// A rule element that is not an object throws out of the parse after kbVersion
					// and platform were already updated.
					JSONObject rule = rulesArray.getJSONObject(i);
					JSONArray jsonActions = JsonFields.getArray("actions", rule);
					ArrayList<KbAction> actions = null;

					if ((jsonActions != null) && (jsonActions.length() > 0)) {
						actions = new ArrayList<>();
						for (int j=0; j<jsonActions.length(); j++) {
							KbAction kbAction = new KbAction();
							try {
								kbAction.action = JsonFields.getString("action", jsonActions.getJSONObject(j));
								JSONObject jsonParameters = null;
								JSONObject action = jsonActions.getJSONObject(j);
								try {
									jsonParameters = action.getJSONObject("parameters");
								} catch (JSONException e) {
									// No parameters object: leave it null.
								}
								ActionParams params = null;
								if (jsonParameters != null) {
									params = new ActionParams();
									params.width = JsonFields.getString("width", jsonParameters);
									params.height = JsonFields.getString("height", jsonParameters);
									params.limited = JsonFields.getString("limited", jsonParameters);
									params.postProcessing =
											JsonFields.getString("postProcessing", jsonParameters);
									params.settings = JsonFields.getString("settings", jsonParameters);
								}
								kbAction.parameters = params;
								actions.add(kbAction);
							} catch (JSONException e) {
								e.printStackTrace();
								break;
							}
						}
					}
					r.actions = actions;
					r.modelName = getNestedObject("modelName", rule);
					r.brand = getNestedObject("brand", rule);
					r.hardware = getNestedObject("hardware", rule);
					r.manufacturer = getNestedObject("manufacturer", rule);
					r.maxDmsdkVersion = JsonFields.getString("maxDMSDKVersion",rule);
					r.minDmsdkVersion = JsonFields.getString("minDMSDKVersion",rule);
					r.maxOsVersion = JsonFields.getString("maxOSVersion",rule);
					r.minOsVersion = JsonFields.getString("minOSVersion",rule);
					r.ruleName = JsonFields.getString("ruleName",rule);
					rules.add(r);
				}
			}
			kbCache.rules = rules;
		}
		return kbCache;
	}
}
