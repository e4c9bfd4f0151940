package app.camera;

/**
 * Receives each camera frame; CameraController.frameListener holds the one in use.
 */
public interface FrameListener {

    /**
     * Empty default, so a listener that ignores frames need not override it.
     */
    default void onFrame(FrameData frame) {
    }
}
