/*
 * One knowledge-base rule as KbParser builds it. CameraSizeSelector tests its regex matchers and
 * version bounds against the device, and the rule carries its own actions.
 */
package camera.kb;

import java.util.List;

public class CameraRule {

	public String ruleName;

	public RegexMatcher modelName;

	public RegexMatcher brand;
	public RegexMatcher hardware;
	public RegexMatcher manufacturer;

	public String maxDmsdkVersion;
	public String minDmsdkVersion;

	public String maxOsVersion;
	public String minOsVersion;

	public List<KbAction> actions;
}
