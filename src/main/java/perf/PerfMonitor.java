package perf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import metrics.GaugeRegistry;

/**
 * Stats monitoring singleton that enables periodic monitoring of various performance counters
 */
public class PerfMonitor {
    /**
     * Set of windows of time to measure perf metrics on
     */
    public final static long[] WINDOWS_MS = {1000, 60000, 3600000};

    /**
     * Static instance to stop multiples
     */
    public static PerfMonitor instance;

    /**
     * Current thread being used to monitor the readings
     */
    public Thread thread;

    /**
     * List of perf counters to monitor
     */
    public final List<PerfMetric> perfCounters;

    /**
     * History of accumulated stats
     */
    public final StatsHistory historyStore;

    /**
     * Listeners of this class
     */
    public final List<Listener> listeners;

    /**
     * Object used to synchronize access to perf counters
     */
    public final Object countersLock = new Object();

    /**
     * Lock used to synchronize access to listeners
     */
    public final Object listenersLock = new Object();

    /**
     * Flag used to indicate when the thread should stop
     */
    public boolean stopped;

    /**
     * Back off level of the throttle
     */
    public int backoffLevel = 0;

    /**
     * Number of successive ticks with fewer than two perf records
     */
    public int idleTicks = 0;

    /**
     * Last stats summary strings, keyed by counter name
     */
    public final Map<String, String> lastValues;

    /**
     * Gauge registry showing system performance
     */
    public GaugeRegistry gauges;

    /**
     * Number of ticks run by the sampler thread
     */
    public int tickCount = 0;

    /**
     * Flag denoting that the gauge names have been collected
     */
    public boolean reported = false;

    /**
     * Flag determining if logging is enabled
     */
    public boolean loggingEnabled = false;

    /**
     * Listens for snapshot statistics
     */
    public interface Listener {
        /**
         * Stats changed on every interval
         * @param stats     Stats that changed
         */
        void onSnapshot(PerfStats stats);
    }

    /**
     * Method of scheduling that a perf counter will utilize.  Each enum corresponds to a single array value in PerfMetric.TIERS
     */
    public enum Scheduling {
        /**
         * Order matters: each ordinal indexes PerfMetric.TIERS, and the PerfMetric constructor
         * checks that the counts match.
         */
        Realtime, High, Medium, Low, NonScheduled, FixedRate_10fps
    }

    /**
     * Retrieves the static instance of the perf throttle, creating it when needed
     * @return The perf throttle instance
     */
    public static synchronized PerfMonitor getInstance() {
        // Created on first use; every PerfMetric reaches the monitor through here.
        if (instance == null)
            instance = new PerfMonitor();
        return instance;
    }

    /**
     * Creates an empty monitor
     */
    public PerfMonitor() {
        // Create non-volatile objects
        perfCounters = new ArrayList<>();
        historyStore = new StatsHistory();
        listeners = new ArrayList<>();
        lastValues = new HashMap<>();
        gauges = new GaugeRegistry();
    }

    /**
     * Unregister and remove a perf counter
     * @param counter Counter to use
     */
    public void unregister(PerfMetric counter) {
        // Removing the last counter stops and joins the sampler and resets per-run state, so the
        // next register starts a new thread.
        boolean removingAllPerfCounters = false;

        // Lock on counters
        synchronized (countersLock) {
            // Remove counter and determine if the size is empty afterwards
            boolean removed = perfCounters.remove(counter);

            // Note when the removal left no counters
            if (removed && perfCounters.size() == 0)
                removingAllPerfCounters = true;
        }

        // If this should stop, do so now
        if (removingAllPerfCounters) {
            // Stop the thread and reinitialize thread-dependent fields
            stopped = true;
            // The interrupt cuts the sleep short so join need not wait up to an hour.
            thread.interrupt();

            // Try to join the thread
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Thread has joined, null it out
            thread = null;

            // Reset the registry
            gauges = new GaugeRegistry();
            // Tick count and the reported flag restart so gauge names are gathered again in the
            // next run.
            tickCount = 0;
            reported = false;

            // Disable logging
            loggingEnabled = false;
        }
    }

    /**
     * Adds a counter to the list of counters
     * @param name       Name of the counter
     * @param priority   Priority of this perf counter
     * @param enabled    True if this counter starts enabled, false otherwise
     * @param scheduling Method of scheduling to utilize.
     */
    public PerfMetric register(String name, int priority, boolean enabled, Scheduling scheduling) {
        // Create a new standard perf counter
        PerfMetric counter = new PerfMetric(name, priority, enabled, scheduling, gauges);
        // The counter is built with the current registry before the lock is taken. Only the first
        // counter starts the sampler.
        boolean newThreadNeeded = false;

        // Lock on the perf counters object
        synchronized (countersLock) {
            // The measurement thread starts with the first counter
            if (perfCounters.size() == 0)
                newThreadNeeded = true;

            // Add the entry
            perfCounters.add(counter);
        }

        // If a new thread is needed
        if (newThreadNeeded) {
            // Create a new measurement thread
            stopped = false;
            // stopped is cleared before the start so the new loop runs.
            thread = new Thread(samplerLoop);
            thread.start();
        }

        // Return the new counter
        return counter;
    }

    /**
     * Sampler loop that will read and report perf stats to all relevant listeners
     */
    public final Runnable samplerLoop = new Runnable() {
        @Override
        public void run() {
            // Stats accumulator
            PerfStats totalStats = new PerfStats();

            // Wait one window before the first sample
            try {
                // The first sample comes one window after start; an interrupt only ends this wait
                // early.
                Thread.sleep(WINDOWS_MS[0]);
            } catch (InterruptedException e) {
            }

            // Continue to loop as long as the stopped flag has not been set
            while (!stopped) {
                // Increment the number of ticks
                tickCount++;

                // If enabled and not reported, collect the gauge names once
                if (loggingEnabled && !reported && tickCount > 1) {
                    // tickCount > 1 skips the first tick.
                    GaugeRegistry registry = gauges;

                    // Retrieve the list of gauge names
                    StringBuilder names = new StringBuilder();
                    synchronized (registry.entries) {
                        // Loop through each gauge
                        for (GaugeRegistry.Gauge gauge : registry.entries) {
                            // Add the gauge name to the list
                            if (names.length() != 0) {
                                names.append(",");
                            }
                            names.append(gauge.name);
                        }
                    }

                    reported = true;
                }

                // Synchronize perf counters
                synchronized (countersLock) {
                    // Each history entry keeps its own totals
                    totalStats = new PerfStats();
                    // Clear out totals
                    totalStats.duration = 0;
                    // Totals restart each tick. Counter durations are replaced, not summed,
                    // because all share the 1 s window, and priority 1 counters contribute no
                    // frames.
                    totalStats.frames = 0;
                    totalStats.readTime = 0;
                    totalStats.droppedSchedulerTime = 0;
                    totalStats.perfTimeSum = 0;
                    totalStats.perfCount = 0;
                    totalStats.droppedSchedulerCount = 0;
                    totalStats.droppedPerfCount = 0;
                    totalStats.summary = null;

                    // Clear summaries
                    lastValues.clear();

                    // Loop through each counter
                    for (PerfMetric counter : perfCounters) {
                        // Obtain stats for this counter
                        PerfStats statsv = counter.drainStats(WINDOWS_MS[0]);

                        // Priority 1 counters contribute no frames
                        if (counter.priority == 1)
                            statsv.frames = 0;

                        // Accumulate the stats from this counter into the total
                        totalStats.accumulate(statsv, true);

                        // Store the summary value for this perf type
                        lastValues.put(counter.name, statsv.summary);
                    }

                    // Add snapshot of perf to historyStore
                    StatsHistory.HistoryEntry entry = historyStore.new HistoryEntry(totalStats);
                    synchronized (historyStore.lock) {
                        historyStore.history.add(entry);
                    }
                }

                // Accumulate the history of the last window, but don't flush
                PerfStats statsv = historyStore.snapshot(WINDOWS_MS[0], false);

                // Lock on listeners and loop through them notifying them of the update
                synchronized (listenersLock) {
                    // Notify all listeners
                    for (Listener listener : listeners) {
                        // Listeners run on the sampler thread under listenersLock, so a slow
                        // listener delays the next tick.
                        listener.onSnapshot(statsv);
                    }
                }

                // Reset the gauges when logging is enabled
                if (loggingEnabled)
                    gauges.reset();

                // Based on how many perf records were read in the last window, detect if idle or busy
                if (statsv.perfCount < 2)
                    idleTicks++;
                else
                    idleTicks = 0;

                // If too many consecutive ticks are idle, initiate a back off
                if (idleTicks > 5) {
                    // Reset idle counts
                    idleTicks = 0;

                    // Increment backoff level, capping it at the highest level
                    backoffLevel++;
                    // A tick with fewer than 2 perf records is idle. Six idle ticks in a row raise
                    // the level by one, up to 2. Six idle 1 s ticks give a 60 s sleep, and six
                    // more give 1 h.
                    if (backoffLevel > WINDOWS_MS.length - 1) {
                        backoffLevel = WINDOWS_MS.length - 1;
                    }
                }

                // Determine the desired back off time based on the back off level
                long backoffMs = WINDOWS_MS[backoffLevel];

                // Sleep until the backoff time has passed
                boolean interrupted = false;
                try {
                    // The sleep length comes from WINDOWS_MS: 1000, 60000 or 3600000 ms by
                    // back-off level.
                    Thread.sleep(backoffMs);
                } catch (InterruptedException e) {
                    // Raised by PerfMetric.record while backing off, or by unregister.
                    interrupted = true;
                }

                // If the sleep ended early, reset back off and idleTicks
                if (interrupted) {
                    // An early wake means activity, so sampling returns to the 1 s period.
                    idleTicks = 0;
                    backoffLevel = 0;
                }
            }
        }
    };
}
