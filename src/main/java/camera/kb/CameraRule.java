package camera.kb;

import androidx.fragment.app.j0_2;

import java.util.List;

/**
 * A knowledge base rule; null filters mean no restriction on that field.
 */
public class CameraRule {

	public String ruleName;

	public j0_2 modelName;

	public j0_2 brand;
	public j0_2 hardware;
	public j0_2 manufacturer;

	public String maxDmsdkVersion;
	public String minDmsdkVersion;

	public String maxOsVersion;
	public String minOsVersion;

	public List<KbAction> actions;
}
