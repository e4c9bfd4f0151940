/*
 * Lazily created, process-wide holder of weak references to a camera host, a surface texture
 * listener and a preview listener, so storing them here does not keep those objects alive.
 */
package app.camera;

import android.view.TextureView;

import java.lang.ref.WeakReference;

public class CameraRegistry
{
    public WeakReference<CameraHost> cameraRef;
    public WeakReference<TextureView.SurfaceTextureListener> surfaceListenerRef;
    public WeakReference<PreviewListener> previewListenerRef;

    public static CameraRegistry instance;

    public static CameraRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new CameraRegistry();
        }
        return instance;
    }
}
