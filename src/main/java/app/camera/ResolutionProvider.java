package app.camera;

import android.graphics.Point;

/**
 * Supplies the image resolution to request from a camera, in place of the knowledge base's choice.
 */
public interface ResolutionProvider
{
    /**
     * Called per camera id; the returned size replaces the knowledge base's pick.
     */
    Point getResolution(int cameraId);
}
