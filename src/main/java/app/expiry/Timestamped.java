package app.expiry;

import app.request.ScanRequest;

/**
 * Wraps a scan request together with its creation time and a timeout.
 */
public class Timestamped {

	public final ScanRequest source;

	// Creation time in ms
	public long timestamp;

	// Timeout in ms
	public final long timeout;

	/**
	 * The timeout is always 3000 ms, and the timestamp is taken at construction, so expiry counts
	 * from when the wrapper is built.
	 */
	public Timestamped(final ScanRequest source) {
		this.source = source;
		this.timestamp = System.currentTimeMillis();
		this.timeout = 3000;
	}
}
