package perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import metrics.GaugeRegistry;

public class PerfMonitorTest {

    /** A reader's timer records a timed event; the drained window holds it; the last release stops the sampler. */
    @Test
    public void recordedEventComesOutInDrainedStats() throws Exception {
        PerfMonitor monitor = PerfMonitor.getInstance();
        PerfMetric timer = monitor.register("Barcode", 3, false, PerfMonitor.Scheduling.Medium);
        // Registering starts the shared sampler thread; unregistering the last metric nulls it and
        // stops it, as the end of this test checks.
        assertTrue(monitor.thread.isAlive());

        // The frame count of 20 is what the stats report, and the elapsed time runs from this
        // event's creation to its record().
        PerfEvent read = new PerfEvent(20, 3);
        Thread.sleep(30);
        long elapsed = timer.record(read);
        // This second record is not counted in the drained window, which keeps perfCount at 1.
        timer.record(new PerfEvent(0L, 1));

        PerfStats stats = timer.drainStats(PerfMonitor.WINDOWS_MS[0]);
        assertTrue(elapsed >= 30);
        assertEquals(1, stats.perfCount);
        assertEquals(elapsed, stats.perfTimeSum);
        assertEquals(20, stats.frames);
        // Average is time per frame: for example, 30 ms over 20 frames gives 1.5.
        assertEquals((float) elapsed / 20, stats.averagePerf(), 0.001F);
        // A snapshot of the history sums the window as it is
        StatsHistory history = new StatsHistory();
        // HistoryEntry is an inner class, so it has to be built through the history instance.
        history.history.add(history.new HistoryEntry(stats));
        assertEquals(stats.summary, history.snapshot(1000, false).summary);

        Thread sampler = monitor.thread;
        monitor.unregister(timer);
        assertNull(monitor.thread);
        assertTrue(!sampler.isAlive());
    }

    /** The target moves one step per window within the tier: up while the average is over the threshold, capped, then down. */
    @Test
    public void targetMovesWithinTier() throws Exception {
        // High: targets 1 to 4, threshold 0.8 ms per frame
        PerfMetric metric = new PerfMetric("t", 3, true, PerfMonitor.Scheduling.High, new GaugeRegistry());
        assertEquals(1, metric.currentTarget);
        metric.eventQueue.enqueue(new PerfEvent(9L, 10L, 3));
        // The 1000 ms window keeps the same event, so each drain sees it again: the target steps
        // up once per drain and stops at the High cap of 4.
        int[] expected = {2, 3, 4, 4};
        for (int target : expected) {
            metric.drainStats(1000);
            assertEquals(target, metric.currentTarget);
        }
        // 14 ms over 20 frames is under the threshold
        metric.eventQueue.enqueue(new PerfEvent(5L, 10L, 3));
        metric.drainStats(1000);
        // One drain under the threshold steps down only once, from 4 to 3.
        assertEquals(3, metric.currentTarget);
        // An empty window averages 0; older events are pruned
        Thread.sleep(5);
        // A 2 ms window after a 5 ms sleep holds no event.
        metric.drainStats(2);
        assertEquals(2, metric.currentTarget);
        assertTrue(metric.eventQueue.events.isEmpty());
    }

    /** Idle ticks back the sampler off through the windows; a record wakes it back to the first window. */
    @Test
    public void idleSamplerBacksOffAndRecordWakesIt() throws Exception {
        // WINDOWS_MS is static and shared by all tests; the short windows keep the waits brief,
        // and the finally block restores the old values.
        long[] windows = PerfMonitor.WINDOWS_MS.clone();
        PerfMonitor.WINDOWS_MS[0] = 50;
        PerfMonitor.WINDOWS_MS[1] = 100;
        PerfMonitor.WINDOWS_MS[2] = 150;
        PerfMonitor monitor = PerfMonitor.getInstance();
        PerfMetric timer = monitor.register("Audio", 1, false, PerfMonitor.Scheduling.Realtime);
        try {
            // With no records, each tick raises the backoff level by one.
            waitForLevel(monitor, 1);
            waitForLevel(monitor, 2);
            timer.record(new PerfEvent(0L, 3));
            waitForLevel(monitor, 0);
        } finally {
            monitor.unregister(timer);
            System.arraycopy(windows, 0, PerfMonitor.WINDOWS_MS, 0, windows.length);
        }
    }

    private static void waitForLevel(PerfMonitor monitor, int level) throws InterruptedException {
        // Polls for up to 5 s, because the sampler changes the level on its own thread.
        long end = System.currentTimeMillis() + 5000;
        while (monitor.backoffLevel != level && System.currentTimeMillis() < end)
            Thread.sleep(1);
        assertEquals(level, monitor.backoffLevel);
    }
}
