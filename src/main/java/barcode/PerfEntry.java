package barcode;

/**
 * One perf record of the barcode engine's reply.
 */
public class PerfEntry {
}
