/*
 * ImageReader callback for the YUV reader. When the YUV listener has room, it acquires the latest
 * image and forwards it as YUV420P with the wrapper's last capture result, provided the image has
 * a positive size and the selector allows the current sensitivity. Every other acquired image is
 * closed, and an IllegalStateException from the reader is ignored.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;

import com.talbemex.capture.camera.Camera2Wrapper;
import com.talbemex.capture.camera.CameraSelector;
import com.talbemex.capture.camera.ImageFormat;

public class YuvImageAvailableListener implements ImageReader.OnImageAvailableListener
{
    public final Camera2Wrapper camera;

    public YuvImageAvailableListener(Camera2Wrapper camera)
    {
        this.camera = camera;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader)
    {
        if (camera.imageListener != null)
        {
            // Example: with maxPending 4, images are acquired only while pendingCount is 0, 1 or
            // 2; FrameDeliveryTask lowers the count after it closes each image.
            boolean hasRoom = camera.imageListener.pendingCount < camera.imageListener.maxPending - 1;
            if (hasRoom)
            {
                try
                {
                    Image image = imageReader.acquireLatestImage();
                    if (image != null)
                    {
                        if (image.getHeight() > 0 && image.getWidth() > 0)
                        {
                            CameraSelector selector = Camera2Wrapper.sensitivityTracker;
                            int mode = camera.sensitivity;
                            // Unlike the raw path there is no accept check; only the sensitivity
                            // allowed by the selector decides whether the frame is forwarded or
                            // closed.
                            if (selector.isIsoAllowed(mode))
                                camera.imageListener.onFrame(image, ImageFormat.YUV420P, camera.lastResult);
                            else
                                image.close();
                        }
                        else
                        {
                            image.close();
                        }
                    }
                }
                catch (IllegalStateException e)
                {
                    //eat it
                }
            }
        }
    }
}
