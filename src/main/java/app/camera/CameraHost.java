package app.camera;

import android.view.TextureView;

/**
 * Host of a capture session, kept weakly by CameraRegistry. The controller starts it when it is
 * idle and hands it the surface listener.
 */
public class CameraHost
{
    /**
     * Only start sets it; the controller reads it to see whether the host is idle.
     */
    public boolean running = false;
    public TextureView.SurfaceTextureListener surfaceListener = null;

    public void start()
    {
        running = true;
    }
}
