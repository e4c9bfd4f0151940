package camera.kb;

/**
 * Daily knowledge base update, run by the scheduler of KbSchedulerThread. No KB source is named,
 * so nothing is fetched: the task keeps the KB it was last given.
 */
public class KbUpdateTask implements Runnable {

	public static KbUpdateTask instance = null;

	/** Kept KB JSON, read by CameraRuleEngine.load when the scan options give none. */
	public String kbJson = null;

	/** Set once the task is prepared for scheduling. */
	public boolean active = false;

	/** Time the kept KB last changed. */
	public long updatedAt = 0;

	public static KbUpdateTask getInstance() {
		if (instance == null) instance = new KbUpdateTask();
		return instance;
	}

	public void prepare() {
		active = true;
	}

	@Override
	public void run() {
		// Nothing to fetch; the kept KB stands.
	}
}
