package app.camera;

import android.media.Image;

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
            // Holding the preview lock serialises with startPreview, stopPreview and deliverFrame.
            synchronized (listener.preview)
            {
                if (listener.controller != null)
                {
                    FrameListener config = listener.controller.frameListener;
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
