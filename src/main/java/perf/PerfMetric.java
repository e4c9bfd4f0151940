package perf;

import java.util.Locale;

import metrics.GaugeRegistry;
import solver.IntUtils;

/**
 * Manages a performance metric class
 */
public class PerfMetric {
    /**
     * Class that holds a tier of perf tuning levels
     */
    public static class Tier {
        /**
         * Lowest target allowed by this tier
         */
        public final int lowerIndex;

        /**
         * Highest target allowed by this tier
         */
        public final int upperIndex;

        /**
         * Average perf time above which the target is raised
         */
        public final float threshold;

        /**
         * Create an initialized tier
         * @param lowerTier  Lowest target of the tier
         * @param upperTier  Highest target of the tier
         * @param criteria   Average perf time threshold
         */
        public Tier(int lowerTier, int upperTier, float criteria) {
            // lowerIndex and upperIndex bound currentTarget. TIERS is indexed by Scheduling
            // ordinal.
            this.lowerIndex = lowerTier;
            this.upperIndex = upperTier;
            this.threshold = criteria;
        }
    }

    /**
     * List of all possible throttling tiers
     */
    public static final Tier[] TIERS = {
            new Tier(0, 0, 1.2F),
            new Tier(1, 4, 0.8F),
            new Tier(2, 6, 0.75F),
            new Tier(3, 8, 0.4F),
            new Tier(0, 0, 0.0F),
            new Tier(2, 2, 1.0F)};

    /**
     * Events of this metric
     */
    public final EventQueue eventQueue;

    public int sampleCount;

    public int frameIndex;

    /**
     * Name of this metric
     */
    public String name;

    /**
     * Priority of this metric of records
     */
    public int priority;

    /**
     * Current tier being used by this metric
     */
    public int tierIndex;

    /**
     * Flag denoting whether or not the perf metric is enabled
     */
    public boolean enabled;

    /**
     * Method of scheduling used
     */
    public PerfMonitor.Scheduling scheduling;

    /**
     * Currently set target
     */
    public int currentTarget;

    /**
     * Set of gauges to use
     */
    public GaugeRegistry gauges;

    /**
     * Gauge index for read gauge
     */
    public int readGaugeId;

    /**
     * Gauge index for number of scheduled dropped records gauge
     */
    public int droppedSchedulerGaugeId;

    /**
     * Gauge index for number of perf dropped records gauge
     */
    public int droppedPerfGaugeId;

    /**
     * Gauge index for perf rate gauge
     */
    public int perfRateGaugeId;

    /**
     * Gauge index for current perf target gauge
     */
    public int perfTargetGaugeId;

    /**
     * Gauge index for skip rate gauge
     */
    public int skipRateGaugeId;

    /**
     * Reference to the current perf controller
     */
    public PerfMonitor controller;

    /**
     * Creates a perf counter
     * @param name       Name of the counter
     * @param priority   Priority to set
     * @param running    Flag denoting whether counter starts off enabled
     * @param scheduling Scheduling class of the counter
     * @param gauges     Set of gauges to use
     */
    public PerfMetric(String name, int priority, boolean running, PerfMonitor.Scheduling scheduling, GaugeRegistry gauges) {
        // If the sizes don't match, throw exception
        if (PerfMonitor.Scheduling.values().length != TIERS.length) {
            // Each Scheduling constant needs exactly one TIERS entry, since ordinal() indexes the
            // array.
            throw new AssertionError("Mismatched array");
        }

        // Assign properties
        this.eventQueue = new EventQueue();
        this.name = name;
        this.priority = priority;
        this.enabled = running;
        this.scheduling = scheduling;

        // Assign scheduling tier
        this.tierIndex = scheduling.ordinal();
        currentTarget = TIERS[this.tierIndex].lowerIndex;

        // Assign gauges
        this.gauges = gauges;
        // Six gauges per metric, named by prefixing the metric name.
        this.readGaugeId = gauges.register(name + " Read");
        this.droppedSchedulerGaugeId = gauges.register(name + " Dropped - scheduler");
        this.droppedPerfGaugeId = gauges.register(name + " Dropped - perf");
        this.perfRateGaugeId = gauges.register(name + " Perf Rate");
        this.perfTargetGaugeId = gauges.register(name + " Perf Target");
        this.skipRateGaugeId = gauges.register(name + " Skip Rate");

        // Obtain a reference to the perf throttle
        this.controller = PerfMonitor.getInstance();
    }

    /**
     * Record a perf statistic with the current time
     * @param event Event to record
     * @return      Milliseconds that has been recorded
     */
    public long record(PerfEvent event) {
        // Setup elapsed time and timestamp
        event.timestamp = System.currentTimeMillis();
        // Expects elapsed to hold the start time set by the one-argument PerfEvent constructor.
        // Started at 1000 and recorded at 1016 gives 16. An interrupt ends the sampler's back-off
        // sleep and resets it to the 1 s period.
        event.elapsed = event.timestamp - event.elapsed;

        // Enqueue the event
        eventQueue.enqueue(event);

        // Wake the monitor thread when it is backing off
        if (controller.backoffLevel != 0)
            controller.thread.interrupt();

        // Return the elapsed time
        return event.elapsed;
    }

    /**
     * Accumulates the events within the passed window, updates the gauges and the target, and removes events older than the window
     * @param snapshotAgeMs Number of ms old of stats to retrieve
     * @return  Stats of the events within the window
     */
    public PerfStats drainStats(long snapshotAgeMs) {
        PerfStats perf = new PerfStats();

        // Create a summary string
        StringBuilder summary = new StringBuilder();
        String summaryText;

        // Lock and iterate
        synchronized (eventQueue.lock) {
            // Calculate current time and cutoff
            long currentTimeMs = System.currentTimeMillis();
            // Same cutoff rule as StatsHistory.snapshot: never earlier than the oldest queued
            // event.
            long cutoffTimeMs = Math.max(currentTimeMs - snapshotAgeMs, eventQueue.events.isEmpty() ? 0 : eventQueue.events.get(0).timestamp);

            // Number of events written to the summary
            int summaryCount = 0;
            // Event types are one-based. Type 0 throws NullPointerException, and types above 5 add
            // only their frames.
            for (PerfEvent entry : eventQueue.events) {
                // Accumulate entries within the window
                if (entry.timestamp >= cutoffTimeMs) {
                    // Value written to the summary, or -1 when the event adds nothing to it
                    long elapsed;

                    // Compare the event type against a 0-based switch offset
                    switch (IntUtils.zeroBased(entry.type)) {
                        // Type 1 is read time.
                        case 0:
                            // Accumulate the read time
                            addReadTime(perf, entry, 0);
                            elapsed = -1L;
                            break;
                        case 1:
                            // Accumulate the dropped scheduler time
                            perf.droppedSchedulerTime += entry.elapsed;
                            elapsed = -1L;
                            break;
                        case 2:
                            // Accumulate the perf time and count
                            perf.perfTimeSum += entry.elapsed;
                            elapsed = entry.elapsed;
                            perf.perfCount++;
                            // Only types 3 to 5 count toward the 30 summary entries.
                            summaryCount++;
                            break;
                        case 3:
                            // Dropped scheduled record, increment counter
                            perf.droppedSchedulerCount++;
                            summaryCount++;
                            elapsed = 0L;
                            break;
                        case 4:
                            // Dropped perf range, increment counter
                            perf.droppedPerfCount++;
                            summaryCount++;
                            elapsed = 0L;
                            break;
                        default:
                            elapsed = -1L;
                            break;
                    }

                    // Add the value and frame count to the summary
                    if (elapsed != -1L) {
                        // Add a comma if necessary
                        if (summary.length() != 0) {
                            summary.append(", ");
                        }

                        // Each summary entry is a value and a frame count: elapsed ms for perf
                        // events, 0 for dropped records.
                        summary.append(elapsed);
                        summary.append(", ");
                        summary.append(entry.frames);
                    }

                    // Accumulate frame count
                    perf.frames += entry.frames;
                }
            }

            // Pad the summary to 30 entries
            while (summaryCount < 30) {
                // Pads with ",," per missing entry so the CSV keeps 30 entry columns. More than 30
                // entries are not trimmed.
                summaryCount++;
                summary.append(",,");
            }

            // Assign duration in milliseconds
            perf.duration = currentTimeMs - cutoffTimeMs;

            // Append the totals to the summary
            perf.summary = summary.toString()
                    + ", " + perf.perfTimeSum
                    + ", " + perf.readTime
                    + ", " + perf.frames
                    + ", " + perf.duration;
            summaryText = perf.summary;
        }

        // Determine the tier
        int maxTier = TIERS[tierIndex].upperIndex;
        // The target moves at most one step per call, within lowerIndex..upperIndex. For High, an
        // average of 0.9 above 0.8 raises it from 1 to 2, capped at 4. With no frames the average
        // is 0 and the target falls.
        int minTier = TIERS[tierIndex].lowerIndex;
        float threshold = TIERS[tierIndex].threshold;

        // Report to the gauges, except for priority 1 metrics
        if (priority != 1) {
            // The average and target are appended only when at least one perf record was seen.
            if (perf.perfCount != 0) {
                perf.summary = String.format(Locale.US, "%s, %.2f, %d", summaryText, perf.averagePerf(), currentTarget);
            }
            gauges.set(readGaugeId, perf.perfCount);
            gauges.set(droppedSchedulerGaugeId, perf.droppedSchedulerCount);
            gauges.set(droppedPerfGaugeId, perf.droppedPerfCount);
            gauges.set(perfRateGaugeId, perf.averagePerf());
            gauges.set(perfTargetGaugeId, threshold);
            gauges.set(skipRateGaugeId, currentTarget);
        }

        // Adjust the target criteria based on whether or not the target needs to be adjusted up or down
        if (perf.averagePerf() > threshold) {
            // If the current tier is below the max
            if (currentTarget < maxTier) {
                // Increment the current tier
                currentTarget = currentTarget + 1;
            }
        } else {
            // If the current tier is above the min
            if (currentTarget > minTier) {
                // Decrement the current tier
                currentTarget = currentTarget - 1;
            }
        }

        // Drain the queue of any events older than the window
        long earliestTimeMs = System.currentTimeMillis() - snapshotAgeMs;
        // Prunes from the front against a fresh time, slightly later than the summing cutoff. It
        // stops at the first event inside the window, so the queue must be in timestamp order.
        synchronized (eventQueue.lock) {
            int index = 0;
            boolean done = false;
            while (!done && eventQueue.events.size() != 0) {
                // Obtain lowest index event
                PerfEvent entry = eventQueue.events.remove(index);

                // Event falls within the window, add it back to the list
                if (entry.timestamp >= earliestTimeMs) {
                    eventQueue.events.add(index, entry);
                    done = true;
                }
            }
        }

        return perf;
    }

    /**
     * The third argument is ignored.
     */
    private static void addReadTime(PerfStats perf, PerfEvent entry, int unused) {
        perf.readTime += entry.elapsed;
    }
}
