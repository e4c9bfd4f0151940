package p;

/**
 * Parsed knowledge base: version, platform, the list of rules and the rule chosen for this device.
 */
public class KnowledgeBase {

	/**
	 * The constructor ignores its argument, so every field starts out null.
	 */
	public Object kbVersion;

	public Object platform;

	/** List of camera.kb.CameraRule, or null when the KB has none. */
	public Object rules;

	public Object selectedRule;

	/** The argument names the kind of record; 3 is the camera KB. */
	public KnowledgeBase(int kind) {}
}
