package metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Indexed list of named numeric gauges, read when perf logging is enabled
 */
public class GaugeRegistry {
    /**
     * List of gauges, also used to synchronize access
     */
    public final List<Gauge> entries = new ArrayList<>();

    /**
     * Named gauge value
     */
    public static class Gauge {
        /**
         * Name of the gauge
         */
        public final String name;

        /**
         * Last value set
         */
        public float value;

        /**
         * The value starts at 0 until set is called.
         */
        public Gauge(String name) {
            this.name = name;
        }
    }

    /**
     * Adds a gauge
     * @param name Name of the gauge
     * @return     Index of the gauge, used to set it
     */
    public int register(String name) {
        // The add and the index read happen under one lock, so concurrent calls each get a
        // distinct index.
        synchronized (entries) {
            entries.add(new Gauge(name));
            return entries.size() - 1;
        }
    }

    /**
     * Sets the value of a gauge
     * @param id    Index returned by register
     * @param value Value to set
     */
    public void set(int id, float value) {
        synchronized (entries) {
            // An id that register never returned throws IndexOutOfBoundsException.
            entries.get(id).value = value;
        }
    }

    /**
     * Sets all gauges back to zero
     */
    public void reset() {
        synchronized (entries) {
            for (Gauge gauge : entries) {
                // The gauges and their indices are kept; only the values go back to zero.
                gauge.value = 0F;
            }
        }
    }
}
