package app.core;

/**
 * Scan options kept by the license manager, reloaded from the scan settings by VideoCaptureReader.
 */
public class ScanCache {

	/** Camera knowledge base JSON given with the scan options, or null to use the updated KB. */
	public String key;

	/**
	 * Both option flags start false until the scan settings are reloaded.
	 */
	public boolean option2Enabled;

	public boolean option6Enabled;

	/** 1 for near reading, 2 for far; becomes CameraSizeSelector.mode. */
	public int readDistance = 1;
}
