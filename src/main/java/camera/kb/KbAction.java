/*
 * Pairs an action name with its optional parameters, both filled by KbParser.
 */
package camera.kb;

public class KbAction {

	public String action;

	public ActionParams parameters;
}
