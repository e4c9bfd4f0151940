/*
 * Receives RAW_SENSOR images and posts each one to the preview's handler thread as a RawFrameTask;
 * accept lets through one frame in three.
 */
package app.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

import com.talbemex.capture.camera.ImageFormat;

public class RawCaptureListener extends FrameProcessor
{
    /**
     * Counts every accept call, whether or not the frame is taken.
     */
    public int frameCounter = 0;
    public final CameraPreview preview;

    public RawCaptureListener(CameraPreview preview, int readers)
    {
        super(readers);
        this.preview = preview;
    }

    @Override
    public void onFrame(Image image, ImageFormat format, CaptureResult result)
    {
        // preview.handler is dereferenced directly, so this relies on the preview's handler
        // existing while raw frames arrive.
        preview.handler.post(new RawFrameTask(this, image, format, result));
    }

    @Override
    public boolean accept()
    {
        // accept every third raw frame
        if (frameCounter++ % 3 == 0)
        {
            // With the post-increment test, counter values 0, 3 and 6 return true and 1, 2, 4 and
            // 5 return false.
            return true;
        }
        return false;
    }
}
