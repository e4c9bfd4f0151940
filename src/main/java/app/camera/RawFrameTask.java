package app.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

import com.talbemex.capture.camera.ImageFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Handles one raw image on the preview's handler thread. It recycles buffers the processing thread
 * has finished with, takes a pooled plane array, and copies each image plane into it, reusing an
 * existing ByteBuffer, allocating one, or creating a new PlaneData. It then closes the image and
 * passes the filled frame to CameraPreview.deliverFrame. pendingCount is raised on entry and
 * lowered once the image is closed, which is what the image-available listener checks before
 * acquiring more.
 */
public class RawFrameTask implements Runnable
{
    public final RawCaptureListener listener;
    public final Image image;
    public final ImageFormat format;
    public final CaptureResult result;

    public RawFrameTask(RawCaptureListener listener, Image image, ImageFormat format, CaptureResult result)
    {
        this.listener = listener;
        this.image = image;
        this.format = format;
        this.result = result;
    }

    @Override
    public void run()
    {
        PlaneData[] buffer = null;
        try
        {
            FrameData data;
            listener.pendingCount++;
            FrameData tmp;
            // Draining first returns buffers to the pool, so the takeBuffer below is more likely
            // to find one.
            while ((tmp = listener.preview.frameExchanger.frameQueue.poll()) != null)
            {
                if (listener.preview.bufferPool != null)
                    listener.preview.bufferPool.recycle((PlaneData[]) tmp.data);
            }
            Image.Plane[] planes = image.getPlanes();
            int stride = planes[0].getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();
            // Plane 0's capacity sizes the pool only when the pool is first created.
            int size = planes[0].getBuffer().capacity();
            // Null when the pool is empty or the format is not SENSOR_RAW; the image is then
            // closed with nothing delivered.
            buffer = listener.preview.takeBuffer(format, size);
            if (format == ImageFormat.SENSOR_RAW)
            {
                if (buffer != null)
                {
                    // Pooled slots are indexed by plane number, so the array must have at least as
                    // many entries as the image has planes.
                    for (int i = 0; i < planes.length; ++i)
                    {
                        if (buffer[i] != null)
                        {
                            PlaneData plane = buffer[i];
                            ByteBuffer target = plane.buffer;
                            if (target != null)
                            {
                                ByteBuffer source = planes[i].getBuffer();
                                ((Buffer) target).rewind();
                                ((Buffer) source).rewind();
                                // Both buffers are rewound first so the whole source is copied
                                // from position 0, and rewound again so readers start at the
                                // beginning.
                                target.put(source);
                                ((Buffer) target).rewind();
                                ((Buffer) source).rewind();
                            }
                            else
                            {
                                // A slot with no ByteBuffer yet gets storage allocated from the
                                // plane's contents.
                                plane.allocateFrom(planes[i].getBuffer());
                            }
                            // Strides are refreshed every frame, because a reused slot may hold
                            // values from an earlier image.
                            plane.pixelStride = planes[i].getPixelStride();
                            plane.rowStride = planes[i].getRowStride();
                        }
                        else
                        {
                            buffer[i] = new PlaneData(planes[i]);
                        }
                    }
                }
            }
            // Closing before delivery is possible because the pixels are already copied, and it
            // frees the reader's slot early.
            image.close();
            --listener.pendingCount;
            if (buffer != null)
            {
                data = new FrameData(buffer, width, height, stride, format, false);
                data.captureResult = result;
                listener.preview.deliverFrame(data);
            }
        }
        catch (IllegalStateException e)
        {
            // the reader is closing: the image, its pending slot and the pooled buffer are freed
            image.close();
            --listener.pendingCount;
            if (buffer != null && listener.preview.bufferPool != null)
                listener.preview.bufferPool.recycle(buffer);
        }
    }
}
