package perf;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a time-ordered history of accumulated stats
 */
public class StatsHistory {
    /**
     * List of stats history
     */
    public final List<HistoryEntry> history = new ArrayList<>();

    /**
     * Object used to synchronize access to stats list
     */
    public final Object lock = new Object();

    /**
     * Accumulate and return all existing stats within the last passed in milliseconds
     * @param snapshotAgeMs Age of stats to retrieve in milliseconds
     * @param flush         If true, entries older than five seconds are removed afterwards
     * @return  Accumulated stats of all stats after the oldest time specified in millis
     */
    public PerfStats snapshot(long snapshotAgeMs, boolean flush) {
        // Create an empty stats to accumulate over
        PerfStats result = new PerfStats();

        // Lock on the results
        synchronized (lock) {
            // Obtain current time, and use the later of the window start and the oldest entry as cutoff
            long now = System.currentTimeMillis();
            // The cutoff never predates the oldest entry, so duration is the span actually
            // covered. With a 1000 ms window and the oldest entry 400 ms old, duration is 400. An
            // empty history uses now minus the window.
            long cutoff = Math.max(now - snapshotAgeMs, history.isEmpty() ? 0 : history.get(0).timestamp);

            // Loop through each entry and accumulate the stats of those within the cutoff range
            int index = 0;
            while (index < history.size()) {
                HistoryEntry entry = history.get(index);
                if (entry.timestamp >= cutoff) {
                    result.accumulate(entry.stats, false);
                }

                // Increment index
                index++;
            }

            // Assign duration in milliseconds
            result.duration = now - cutoff;
        }

        // Pruning takes the lock a second time, so entries can be added between summing and
        // pruning.
        if (flush) {
            // Obtain current time
            long now = System.currentTimeMillis();

            // Lock on accumulator
            synchronized (lock) {
                // Remove entries older than five seconds from the front
                int index = 0;
                boolean done = false;
                // Pops from the front until an entry at most 5000 ms old appears. That entry is
                // put back and the scan stops, so this relies on entries being in timestamp order.
                while (!done && history.size() != 0) {
                    // Obtain lowest index stat
                    HistoryEntry entry = history.remove(index);

                    // Determine if this entry is within the discard period
                    if (now - entry.timestamp <= 5000) {
                        history.add(index, entry);
                        done = true;
                    }
                }
            }
        }

        // Return result
        return result;
    }

    /**
     * Entry containing history stats
     */
    public class HistoryEntry {
        /**
         * Timestamp of this historical entry
         */
        public final long timestamp = System.currentTimeMillis();

        /**
         * Stats of this historical entry
         */
        public final PerfStats stats;

        /**
         * Creates a new history entry
         * @param stats Stats of this entry
         */
        public HistoryEntry(PerfStats stats) {
            this.stats = stats;
        }
    }
}
