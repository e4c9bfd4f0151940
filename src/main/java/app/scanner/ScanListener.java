package app.scanner;

/**
 * Marker for the receiver of a reader's results; ScanDispatcher hands them on to it.
 */
public interface ScanListener {
}
