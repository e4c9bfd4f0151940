/*
 * ImageReader callback for the raw reader. When the raw listener has room, it acquires the latest
 * image and forwards it as SENSOR_RAW with the wrapper's last capture result, provided accept
 * passes, the image has a positive size and the selector allows the current sensitivity. Every
 * other acquired image is closed. An IllegalStateException from the reader is ignored.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;

import com.talbemex.capture.camera.Camera2Wrapper;
import com.talbemex.capture.camera.CameraSelector;
import com.talbemex.capture.camera.ImageFormat;

public class RawImageAvailableListener implements ImageReader.OnImageAvailableListener
{
    public final Camera2Wrapper camera;

    public RawImageAvailableListener(Camera2Wrapper camera)
    {
        this.camera = camera;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader)
    {
        if (camera.rawImageListener != null)
        {
            // Example: with maxPending 4, an image is acquired only while pendingCount is 0, 1 or
            // 2. Otherwise nothing is acquired, and the waiting images stay in the reader until a
            // later callback.
            boolean hasRoom = camera.rawImageListener.pendingCount < camera.rawImageListener.maxPending - 1;
            if (hasRoom)
            {
                try
                {
                    Image image = imageReader.acquireLatestImage();
                    if (image != null)
                    {
                        // accept runs only after acquiring, so a rejected frame has still been
                        // taken from the reader and must be closed.
                        if (camera.rawImageListener.accept())
                        {
                            if (image.getHeight() > 0 && image.getWidth() > 0)
                            {
                                CameraSelector selector = Camera2Wrapper.sensitivityTracker;
                                int mode = camera.sensitivity;
                                // The frame is forwarded only if the selector allows the wrapper's
                                // current sensitivity, which openCamera may set from the
                                // sensitivityThreshold setting.
                                if (selector.isIsoAllowed(mode))
                                    camera.rawImageListener.onFrame(image, ImageFormat.SENSOR_RAW, camera.lastResult);
                                else
                                    image.close();
                            }
                            else
                            {
                                image.close();
                            }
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
