/*
 * Holds one KB action's parameters as raw strings, filled by KbParser.
 */
package camera.kb;

public class ActionParams {

	public String width;

	public String height;

	public String limited;

	public String postProcessing;

	public String settings;
}
