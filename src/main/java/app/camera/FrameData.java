package app.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

import com.talbemex.capture.camera.ImageFormat;

/**
 * One camera frame for the readers: a byte[] (Camera1 NV21) or PlaneData[] with its size and
 * format. RAW frames also carry the capture's colour transform and gains.
 */
public class FrameData {

    public final Object data;
    public final int width;
    public final int height;
    public final int stride;
    public final ImageFormat format;
    /** Read even when the reader's throttle would skip the frame. */
    public final boolean flush;

    /**
     * Left null by the constructor and fromImage; filled afterwards for RAW frames.
     */
    public CaptureResult captureResult;
    public float[] colorGains;
    public float[] colorTransform;

    public FrameData(Object data, int width, int height, int stride, ImageFormat format, boolean flush) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.format = format;
        this.flush = flush;
    }

    /**
     * Copies a camera2 image: YUV_420_888 becomes YUV420P, RAW_SENSOR becomes SENSOR_RAW.
     */
    public static FrameData fromImage(Image image) {
        // The image must have at least one plane, since planes[0] is read below.
        Image.Plane[] planes = image.getPlanes();
        // Every plane is copied into its own buffer, so the image can be closed once this returns.
        PlaneData[] data = new PlaneData[planes.length];
        for (int i = 0; i < planes.length; i++) {
            data[i] = new PlaneData(planes[i]);
        }
        // Any format other than RAW_SENSOR is taken as YUV420P.
        ImageFormat format = image.getFormat() == android.graphics.ImageFormat.RAW_SENSOR
                ? ImageFormat.SENSOR_RAW : ImageFormat.YUV420P;
        // The frame's stride is the first plane's row stride; the other planes keep their own in
        // PlaneData.
        return new FrameData(data, image.getWidth(), image.getHeight(), planes[0].getRowStride(), format, false);
    }
}
