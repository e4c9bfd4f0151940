package app.camera;

import android.hardware.Camera;

import com.talbemex.capture.camera.ImageFormat;

/**
 * PreviewFrameCallback enables returning the image preview buffer for re-use and transmits new preview buffers to
 * a processing thread.
 *
 * @see FrameExchanger
 */
public class PreviewFrameCallback implements Camera.PreviewCallback
{
    public class PreviewSize
    {
        public Camera.Size size;
    }

    /**
     * Legacy-API callback that cycles camera buffers through the shared exchanger.
     */
    public final FrameExchanger frameExchanger;
    public static PreviewSize previewSize;

    public PreviewFrameCallback()
    {
        previewSize = new PreviewSize();
        frameExchanger =  FrameExchanger.instance;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        FrameData tmp;
        // previewSize.size must be set before the first frame arrives, or this throws.
        Camera.Size size = previewSize.size;
        tmp = frameExchanger.exchange(new FrameData(data, size.width, size.height, size.width, ImageFormat.YUV420,
                false));
        if (tmp != null)
        {
            camera.addCallbackBuffer((byte[]) tmp.data);
        }
        // Buffers of displaced and processed frames go back to the camera so it always has buffers
        // to fill.
        while ((tmp = frameExchanger.frameQueue.poll()) != null)
        {
            camera.addCallbackBuffer((byte[]) tmp.data);
        }
    }
}
