/*
 * Picks the capture resolution from the camera knowledge base. chooseResolution loads the KB
 * through the engine, publishes it in CameraRuleEngine.currentKb and walks its rules. It looks for
 * the first rule that fits the device's SDK and OS versions, brand, hardware, manufacturer and
 * model. That rule becomes a RuleResult whose size is the answer. When no rule applies or the KB
 * is skipped, fixed 1080p or 4K sizes are returned.
 */
package camera.kb;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import m1.DmsdkVersion;
import p.KnowledgeBase;

public class CameraSizeSelector {

	public static final Set<String> denoiseModes = new HashSet<String>() {{
		add("off");
		add("ldc");
		add("nsf");
		add("ldc-nsf");
	}};

	public CameraRuleEngine engine = null;

	/** 1 applies the KB rules (falling back to 1080p); any other mode falls back to 4K. */
	public int mode = 1;

	/**
	 * Orders SizeByArea entries with the largest pixel count first.
	 */
	public final Comparator sizeComparator =
			new PixelCountComparator();

	/**
	 * Never returns null. The KB path runs only when engine is set and either mode is 1 or
	 * immediate is true. For example, mode 2 with immediate false skips the KB and yields
	 * 3840x2160.
	 */
	public Point chooseResolution(boolean immediate) {
		Point optimal = null;
		CameraRuleEngine engine = this.engine;
		if ((engine != null) && ((mode==1) || immediate)) {
			String dmModel = Build.MODEL;

			CameraRule rule = null;
			KnowledgeBase kb = engine.loadKnowledgeBase();
			CameraRuleEngine.currentKb = kb;
			if (kb != null) {
				String kbVersion = (String) kb.kbVersion;

				List<CameraRule> rules = (List<CameraRule>) kb.rules;
				if (rules != null) {
					CameraRule defaultRule = null;

					for (CameraRule camRule : rules) {
						/* Keep a reference to the first default rule. */
						if ((defaultRule == null)&&(camRule.ruleName != null)) {
							if (camRule.ruleName.compareTo("Default")==0) {
								defaultRule = camRule;
							}
						}

						/* Implicit AND all the DMSDK, OS, brand, hardware, and
						 * manufacturer fields together first.
						 */
						boolean condition = true;

						String maxDmsdk = camRule.maxDmsdkVersion;
						if ((maxDmsdk != null) && !maxDmsdk.isEmpty()) {
							DmsdkVersion max = new DmsdkVersion(maxDmsdk);
							// Bounds are inclusive, so a version equal to the max or min still
							// passes. A null, empty or invalid bound string is ignored.
							if(!max.isInvalid() && (CameraRuleEngine.sdkVersion.compareTo(max)>0)) {
								condition = false;
							}
						}

						String minDmsdk = camRule.minDmsdkVersion;
						if (condition && (minDmsdk != null) && !minDmsdk.isEmpty()) {
							DmsdkVersion min = new DmsdkVersion(minDmsdk);
							if(!min.isInvalid() && (CameraRuleEngine.sdkVersion.compareTo(min)<0)) {
								condition = false;
							}
						}

						String maxOs = camRule.maxOsVersion;
						if (condition && (maxOs != null) && !maxOs.isEmpty()) {
							DmsdkVersion max = new DmsdkVersion(maxOs);
							if(!max.isInvalid() && (CameraRuleEngine.osVersion.compareTo(max)>0)) {
								condition = false;
							}
						}

						String minOs = camRule.minOsVersion;
						if (condition && (minOs != null) && !minOs.isEmpty()) {
							DmsdkVersion min = new DmsdkVersion(minOs);
							if(!min.isInvalid() && (CameraRuleEngine.osVersion.compareTo(min)<0)) {
								condition = false;
							}
						}

						RegexMatcher br = camRule.brand;
						if ((br != null)&&(condition)) {
							if (!engine.matches(br,
									new MatchSubject(CameraRuleEngine.brand, 0))) {
								condition = false;
							}
						}

						RegexMatcher hw = camRule.hardware;
						if ((hw != null)&&(condition)) {
							if (!engine.matches(hw,
									new MatchSubject(CameraRuleEngine.hardware, 0))) {
								condition = false;
							}
						}

						RegexMatcher mfr = camRule.manufacturer;
						if ((mfr != null)&&(condition)) {
							if (!engine.matches(mfr,
									new MatchSubject(CameraRuleEngine.manufacturer, 0))) {
								condition = false;
							}
						}


						if (!condition) {
							continue;
						}
						// Only a rule whose modelName matcher matches Build.MODEL is picked, and
						// the first such rule in list order wins. A rule without modelName can
						// only be used as the default.
						if ((camRule.modelName != null)&&(condition)) {
							if (engine.matches(camRule.modelName,
								new MatchSubject(dmModel, 0))
							) {
								rule = camRule;
								break;
							}
						}
					}
					// Without a model match, fall back to the default rule
					if (rule == null) {
						rule = defaultRule;
					}
					// Apply the selected camera rule's settings
					if (rule != null) {
						CameraRuleEngine.currentKb.selectedRule = rule;
						// engine.result is replaced only here, so when no rule applies it keeps
						// whatever an earlier call set.
						engine.result = new RuleResult(rule);
						Point selected = engine.result.size;
						// A rule whose result has no size still yields 1920x1080.
						int width = (selected != null) ? selected.x : 1920;
						int height = (selected != null) ? selected.y : 1080;
						optimal = new Point(width, height);
					} else {
						Log.e("com.talbemex.dms.imported.b.e", "No Camera Settings KB rule applied");
					}
				} else {
					Log.e("com.talbemex.dms.imported.b.e", "No Camera Settings KB rule applied");
				}
			} else {
				Log.e("com.talbemex.dms.imported.b.e", "No Camera Settings KB rule applied");
			}
		}
		if (optimal == null) {
			if ((mode==1)||(immediate)) {
				optimal = new Point(1920, 1080);
			}
			else {
				optimal = new Point(3840, 2160);
			}
		}
		return optimal;
	}
}
