/*
 * Checks how CameraSizeSelector picks a capture size from a camera knowledge base (KB) given as
 * JSON. The rule and model helpers build rule text, choose wraps the rules into a KB document,
 * loads it through CameraRuleEngine and asks for a resolution. Each test compares the chosen
 * Point, and some also check the engine's static currentKb and its result. The SDK and OS versions
 * the rules are checked against are static fields on CameraRuleEngine and are reset before each
 * test, so every version bound below is compared with 3.3 and 14.
 */
package camera.kb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import m1.DmsdkVersion;

@RunWith(RobolectricTestRunner.class)
public class CameraKbTest {

    /**
     * A rule with no filters and a 1280x720 size, used as the fallback when no filtered rule
     * matches.
     */
    static final String DEFAULT = rule("Default", "", "1280", "720", "");

    /**
     * filters is spliced in right after ruleName and so must start with a comma; more is appended
     * inside the parameters object; for example rule("A", "", "1", "2", "") yields
     * {"ruleName":"A","actions":[{"action":"set","parameters":{"width":"1","height":"2"}}]}.
     */
    static String rule(String name, String filters, String width, String height, String more) {
        return "{\"ruleName\":\"" + name + "\"" + filters + ",\"actions\":[{\"action\":\"set\",\"parameters\":"
                + "{\"width\":\"" + width + "\",\"height\":\"" + height + "\"" + more + "}}]}";
    }

    /**
     * A modelName filter whose regex is the running device's Build.MODEL, so a rule carrying it
     * matches this device.
     */
    static String model() {
        return ",\"modelName\":{\"regex\":\"" + Build.MODEL + "\"}";
    }

    /**
     * Each call builds a fresh selector and engine, so rules from one call do not carry into the
     * next.
     */
    static Point choose(String... rules) {
        CameraSizeSelector selector = new CameraSizeSelector();
        selector.engine = CameraRuleEngine.load("{\"docType\":\"CameraKB\",\"kbVersion\":\"7\",\"platform\":\"android\","
                + "\"rules\":[" + String.join(",", rules) + "]}");
        return selector.chooseResolution(true);
    }

    /**
     * The versions are static, so they are set before every test to keep the bounds below
     * comparing against a known SDK 3.3 and OS 14.
     */
    @Before
    public void versions() {
        CameraRuleEngine.sdkVersion = new DmsdkVersion("3.3");
        CameraRuleEngine.osVersion = new DmsdkVersion("14");
    }

    /** The KB's rule for this model wins over Default, and its actions give the size and the camera flags. */
    @Test
    public void ruleForThisModelGivesSizeAndFlags() {
        // The extra parameters are the camera flags that the rule's set action carries beside
        // width and height.
        String mine = rule("Mine", model(), "1600", "1200",
                ",\"limited\":\"true\",\"postProcessing\":\"off\",\"settings\":\"zsl=off;iso=100\"");
        CameraSizeSelector selector = new CameraSizeSelector();
        selector.engine = CameraRuleEngine.load("{\"kbVersion\":\"7\",\"rules\":[" + DEFAULT + "," + mine + "]}");

        assertEquals(new Point(1600, 1200), selector.chooseResolution(true));
        assertEquals("7", CameraRuleEngine.currentKb.kbVersion);
        CameraRule chosen = (CameraRule) CameraRuleEngine.currentKb.selectedRule;
        assertEquals("Mine", chosen.ruleName);
        RuleResult result = selector.engine.result;
        // limited "true" turns into disableContinuousFocus, postProcessing "off" into disableIpp,
        // and settings is split on ';' into cameraParameters.
        assertTrue(result.disableContinuousFocus);
        assertTrue(result.disableIpp);
        assertArrayEquals(new String[] {"zsl=off", "iso=100"}, result.cameraParameters);
    }

    /** Each version bound or device filter that fails skips the rule; bounds met exactly, longer dotted or unparseable pass. */
    @Test
    public void versionRangesAndFiltersFallBackToDefault() {
        Point fallback = new Point(1280, 720);
        // A max of 3.2.9 is below the SDK 3.3, so the rule is skipped and Default gives 1280x720.
        assertEquals(fallback, choose(rule("SdkTooNew", model() + ",\"maxDMSDKVersion\":\"3.2.9\"", "1", "1", ""), DEFAULT));
        // A min of 3.10 is above 3.3, which shows the parts are compared as numbers (10 > 3) and
        // not as text.
        assertEquals(fallback, choose(rule("SdkTooOld", model() + ",\"minDMSDKVersion\":\"3.10\"", "1", "1", ""), DEFAULT));
        assertEquals(fallback, choose(rule("OsTooNew", model() + ",\"maxOSVersion\":\"13\"", "1", "1", ""), DEFAULT));
        // 14.0.1 has one more part than 14 and is above it, so this OS minimum fails.
        assertEquals(fallback, choose(rule("OsTooOld", model() + ",\"minOSVersion\":\"14.0.1\"", "1", "1", ""), DEFAULT));
        assertEquals(fallback, choose(rule("OtherBrand", model() + ",\"brand\":{\"regex\":\"x\"}", "1", "1", ""), DEFAULT));
        // Without a model filter the rule is skipped even though it has no other filter.
        assertEquals(fallback, choose(rule("NoModel", "", "1", "1", ""), DEFAULT));

        // Every bound here passes: 3.3.0 and 3.3 both equal SDK 3.3, "beta" cannot be parsed, 14.0
        // equals OS 14, and ".*" matches any manufacturer.
        String inRange = model() + ",\"minDMSDKVersion\":\"3.3.0\",\"maxDMSDKVersion\":\"3.3\",\"minOSVersion\":\"beta\","
                + "\"maxOSVersion\":\"14.0\",\"manufacturer\":{\"regex\":\".*\"}";
        // Default comes first this time, so the matching model rule wins whatever its place in the
        // list.
        assertEquals(new Point(640, 480), choose(DEFAULT, rule("InRange", inRange, "640", "480", "")));
    }

    /** Without a matching rule or a Default one, or with a KB that does not parse, no rule applies and 1920x1080 is used. */
    @Test
    public void noRuleGivesFullHd() {
        Point fullHd = new Point(1920, 1080);
        // The only rule needs OS 15 against 14 and there is no Default, so the built-in 1920x1080
        // is used.
        assertEquals(fullHd, choose(rule("OsTooOld", model() + ",\"minOSVersion\":\"15\"", "1", "1", "")));
        CameraSizeSelector selector = new CameraSizeSelector();
        // Malformed JSON leaves the engine with no KB, so currentKb and result both stay null.
        selector.engine = CameraRuleEngine.load("{not json");
        assertEquals(fullHd, selector.chooseResolution(true));
        assertNull(CameraRuleEngine.currentKb);
        assertNull(selector.engine.result);
    }
}
