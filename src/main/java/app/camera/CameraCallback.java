package app.camera;

/**
 * Told by the camera wrappers, on their camera thread, once the camera is open or its capture
 * session is configured.
 */
public interface CameraCallback
{
    /**
     * Runs on the camera thread, not the UI thread.
     */
    void onCallback();
}
