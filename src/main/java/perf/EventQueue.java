package perf;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a list of timestamped events, synchronized on a lock object
 */
public class EventQueue {
    /**
     * List of events
     */
    public final List<PerfEvent> events;

    /**
     * Lock used to synchronize access
     */
    public final Object lock = new Object();

    /**
     * Creates an empty event queue
     */
    public EventQueue() {
        // Events are appended in arrival order. PerfMetric.drainStats prunes from the front, so
        // older events must come first.
        this.events = new ArrayList<>();
    }

    /**
     * Enqueue the passed event
     * @param event Event to queue
     */
    public void enqueue(PerfEvent event) {
        // Lock on the events list
        synchronized (lock) {
            // Add the passed entry to the end of the list
            events.add(event);
        }
    }
}
