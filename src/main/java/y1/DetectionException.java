package y1;

/**
 * Thrown when a resolver response can't be parsed into a DetectionResult.
 */
public class DetectionException extends Exception {
    /**
     * Carries only a message, with no cause attached.
     */
    public DetectionException(String message) {
        super(message);
    }
}
