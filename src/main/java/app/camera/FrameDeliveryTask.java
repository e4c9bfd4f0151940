package app.camera;

import android.media.Image;

import com.talbemex.capture.camera.CameraController;

/**
 * Passes one YUV image to the device config on the handler thread, then closes the image to free
 * its reader slot.
 */
public class FrameDeliveryTask implements Runnable
{
    public final FrameCaptureListener listener;
    public final Image image;

    public FrameDeliveryTask(FrameCaptureListener listener, Image image)
    {
        this.listener = listener;
        this.image = image;
    }

    @Override
    public void run()
    {
        try
        {
            // pendingCount limits how many images are in flight. If the image is already closed,
            // the catch below still closes it and gives its slot back.
            listener.pendingCount++;
            FrameData data = FrameData.fromImage(this.image);
            FrameCaptureListener l = listener;
            CameraPreview p = l.preview;
            CameraController c = l.controller;
            String TAG = CameraPreview.TAG;
            // Holding the preview lock serialises with startPreview, stopPreview and deliverFrame.
            synchronized (p)
            {
                if (c != null)
                {
                    FrameListener config = c.deviceConfig;
                    if (config != null)
                        config.onFrame(data);
                }
            }
            image.close();
            --listener.pendingCount;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            image.close();
            --listener.pendingCount;
        }
    }
}
