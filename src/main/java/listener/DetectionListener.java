package listener;

/**
 * Notified when the camera is ready or its preview has changed.
 */
public interface DetectionListener {

    /**
     * Called for both events, so a listener can't tell which one occurred.
     */
    void onNotify();
}
