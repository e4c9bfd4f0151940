package camera;

/**
 * Replaces the controller's own camera parameter adjustment when supplied.
 */
public interface CameraConfig
{
    /**
     * Given a parameter key and its value, returns the value to use instead.
     */
    Object adjustParameters(int key, Object value);
}
