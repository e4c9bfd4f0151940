package perf;

/**
 * Perf measurement as recorded by the system
 */
public class PerfEvent {
    /**
     * Time at which this perf event was recorded, used for windowing and pruning
     */
    public long timestamp;

    /**
     * Elapsed milliseconds of this perf event, or its start time until it is recorded
     */
    public long elapsed;

    /**
     * Number of frames carried by this event
     */
    public final long frames;

    /**
     * Type of the event
     */
    public final int type;

    /**
     * Creates a event packet initialized to the current system time in order to populate the timing portion later on
     * @param totalFrames   Total number of frames that have occurred at this event
     * @param eventType     Type of this event
     */
    public PerfEvent(long totalFrames, int eventType) {
        // Set the elapsed milliseconds to the current time of day to start it out
        this.elapsed = System.currentTimeMillis();

        // Assign properties
        this.frames = totalFrames;
        // type is one-based: PerfMetric.drainStats subtracts one and throws on 0. frames is summed
        // per window.
        this.type = eventType;
    }

    /**
     * Creates a event packet with an explicit elapsed time
     * @param elapsed       Number of milliseconds spent performing the measured operation
     * @param totalFrames   Number of frames that have occurred at this event
     * @param eventType     Type of this event
     */
    public PerfEvent(long elapsed, long totalFrames, int eventType) {
        // Set the timestamp and the elapsed milliseconds
        this.timestamp = System.currentTimeMillis();
        // PerfMetric.record overwrites timestamp and treats elapsed as a start time. An event
        // built here keeps its duration only if it does not pass through record.
        this.elapsed = elapsed;

        // Assign properties
        this.frames = totalFrames;
        this.type = eventType;
    }
}
