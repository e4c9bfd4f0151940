package support;

import android.content.Context;

import app.camera.CameraPreview;

/**
 * Tap-to-focus helper bound to the detector's preview. The detector view's touch handler starts
 * the focus itself.
 */
public class TapFocusController
{
    /**
     * Keeps neither argument, because the detector view's touch handler starts the focus.
     */
    public TapFocusController(Context context, CameraPreview preview)
    {
    }
}
