/*
 * Receives YUV images from Camera2 and posts each one to the preview's handler thread as a
 * FrameDeliveryTask, which converts it and hands it to the controller's frame listener. When the
 * preview has no handler, as after closeCamera, the image is closed at once so it is not left
 * held.
 */
package app.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;

import com.talbemex.capture.camera.CameraController;
import com.talbemex.capture.camera.ImageFormat;

public class FrameCaptureListener extends FrameProcessor
{
    public final CameraPreview preview;
    public final CameraController controller;

    public FrameCaptureListener(CameraPreview preview, int readers, CameraController controller)
    {
        super(readers);
        this.preview = preview;
        this.controller = controller;
    }

    @Override
    public void onFrame(Image image, ImageFormat format, CaptureResult result)
    {
        Handler handler = preview.handler;
        if (handler != null)
        {
            handler.post(new FrameDeliveryTask(this, image));
        }
        else
        {
            image.close();
        }
    }

    @Override
    public boolean accept()
    {
        // Every YUV frame is accepted, unlike the raw listener, which passes one in three.
        return true;
    }
}
