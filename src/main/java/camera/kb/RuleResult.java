package camera.kb;

import android.graphics.Point;

/**
 * What a rule's actions ask of the camera. Parameters: width and height give the size; limited
 * "true" turns continuous focus off; postProcessing "off" turns TI IPP off; settings holds
 * "key=value" entries separated by ';', set on the camera parameters or appended to their
 * flattened text.
 */
public class RuleResult {

	public Point size = null;

	public boolean disableContinuousFocus = false;

	public boolean disableIpp = false;

	public String[] cameraParameters = null;

	public String[] extraParameters = null;

	public RuleResult(CameraRule rule) {
		if (rule.actions == null) {
			return;
		}
		// Actions apply in order, so a later size or settings entry overrides an earlier one; the
		// two flags only ever turn on.
		for (KbAction action : rule.actions) {
			ActionParams params = action.parameters;
			if (params == null) {
				continue;
			}
			if ((params.width != null) && (params.height != null)) {
				// Spaces around the numbers are trimmed; non-numeric text throws
				// NumberFormatException.
				size = new Point(Integer.parseInt(params.width.trim()), Integer.parseInt(params.height.trim()));
			}
			if ("true".equalsIgnoreCase(params.limited)) {
				disableContinuousFocus = true;
			}
			if ("off".equalsIgnoreCase(params.postProcessing)) {
				disableIpp = true;
			}
			if ((params.settings != null) && !params.settings.isEmpty()) {
				cameraParameters = params.settings.split(";");
				// Both fields share one array, so a change through one shows through the other.
				extraParameters = cameraParameters;
			}
		}
	}
}
