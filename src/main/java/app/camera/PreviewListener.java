package app.camera;

/**
 * Told on the UI thread after the preview has a new transform and visible region.
 */
public interface PreviewListener
{
    /**
     * Runs on the UI thread, so views can be updated directly.
     */
    void onPreviewTransformed();
}
