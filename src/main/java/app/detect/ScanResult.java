package app.detect;

import app.callback.ResultListener;
import app.camera.FrameData;
import app.camera.PlaneData;
import videocapture.PixelFormat2;
import app.request.ScanRequest;
import app.scanner.DetectionResult;
import app.scanner.ImageFrame;

import com.talbemex.capture.camera.ImageFormat;
import com.talbemex.dms.internal.NV21Helper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detection result for one frame: collects the requests, the image requests and
 * the callbacks for each request
 */
public class ScanResult implements DetectionResult {

    /**
     * Frame holding the copied image data, or null
     */
    public ImageFrame frame;


    /**
     * Frame index, 0 by default
     */
    public int frameIndex = 0;


    /**
     * All the ScanRequest for this frame
     */
    public List<ScanRequest> results;

    /**
     * The image results, if any, for this frame
     */
    public List<ScanRequest> imageResults;

    /**
     * Callbacks for each ScanRequest; a request can have several
     */
    public Map<ScanRequest, List<ResultListener>> callbacks;

    /*
     * DetectionResult
     */

    @Override
    public List<ScanRequest> getResults() {
        return results;
    }

    @Override
    public ImageFrame getFrame() {
        return frame;
    }

    @Override
    public List<ScanRequest> getImageResults() {
        return imageResults;
    }

    public void fillFrame(int frameIndex, FrameData readerFrame) {
        if (FramePool.instance == null) {
            FramePool.instance = new FramePool();
        }
        FramePool framePool = FramePool.instance;

        // NV21-sized buffer: a full luma plane plus half as much chroma. For example, 640x480
        // gives 460800 bytes.
        final int nextBufferSize = readerFrame.width * readerFrame.height * 3/2;
        // Only growth resets the pool. Smaller frames reuse the larger buffers and leave
        // bufferSize unchanged.
        if (nextBufferSize > framePool.bufferSize) {
            synchronized (framePool.pool) {
                framePool.pool.clear();
            }
            framePool.framesById.clear();
            framePool.bufferSize = nextBufferSize;
        }

        // Frames already indexed under this frameIndex are overwritten in place rather than taken
        // from the pool.
        ImageFrame frame = framePool.framesById.get(frameIndex);
        if (frame == null) {
            // no existing frame for this frameIndex: take one from the pool or create new
            synchronized (framePool.pool) {
                int available = framePool.pool.size();
                if (available > 0) {
                    // Takes the oldest pooled frame, which keeps its original width, height and
                    // format.
                    frame = framePool.pool.remove(0);
                } else {
                    int usedAndPooled;
                    // Locks the same monitor again, which is reentrant, so this does not block.
                    synchronized (framePool.pool) {
                        usedAndPooled = framePool.framesById.size() + framePool.pool.size();
                    }
                    // create new frames only up to a limit of 8
                    if (usedAndPooled < 8) {
                        ByteBuffer buffer = ByteBuffer.allocateDirect(framePool.bufferSize);
                        PlaneData[] planes = {new PlaneData(buffer, 1, readerFrame.width)};
                        PixelFormat2 px_format;
                        // ARGB8888 and YUV420P keep their format. Everything else is treated
                        // as YUV420.
                        switch (readerFrame.format) {
                            case ARGB8888: px_format = PixelFormat2.ARGB8888; break;
                            case YUV420P:  px_format = PixelFormat2.YUV420P; break;
                            default: px_format = PixelFormat2.YUV420;
                        }
                        frame = new ImageFrame(
                                planes, readerFrame.width, readerFrame.height, px_format);
                    }
                }
            }
        }

        if (frame != null) {
            // copy the most recent data over the frame
            ByteBuffer fullBuffer = frame.planes[0].buffer;
            if (fullBuffer != null) {
                ((Buffer) fullBuffer).rewind();
                if (readerFrame.format == ImageFormat.YUV420) {
                    // YUV420 data arrives either as one byte array or as planes, and only plane 0
                    // is copied.
                    if (readerFrame.data instanceof byte[]) {
                        fullBuffer.put((byte[]) readerFrame.data);
                    } else {
                        PlaneData[] planes = ((PlaneData[]) readerFrame.data);
                        if (planes[0].buffer != null) {
                            ((Buffer) planes[0].buffer).rewind();
                            fullBuffer.put(planes[0].buffer);
                        }
                    }
                } else if (readerFrame.format == ImageFormat.YUV420P) {
                    int w = readerFrame.width;
                    int h = readerFrame.height;
                    PlaneData[] planes = (PlaneData[]) readerFrame.data;
                    // Planar input is packed into interleaved VU order behind the luma plane,
                    // using each plane's own row and pixel strides.
                    NV21Helper.packYvuInterleaved(
                            fullBuffer,
                            planes[0].buffer,
                            planes[1].buffer,
                            planes[2].buffer,
                            w,
                            h,
                            planes[0].rowStride,
                            planes[0].pixelStride,
                            w / 2,
                            h / 2,
                            planes[1].rowStride,
                            planes[1].pixelStride);
                }
                framePool.framesById.put(frameIndex, frame); // save with index for re-use
            }
        }
        // Can be null when the pool limit is reached. getFrame() callers must handle that.
        this.frame = frame;
    }

    /**
     * Accumulate requests for callbacks
     *
     * @param request future request for results
     * @param callback listener that will handle the results
     * @param imageRequest if the request is an image symbology
     */
    public void addResult(ScanRequest request, ResultListener callback, boolean imageRequest) {
        // Requests are de-duplicated in both lists by equals. Callbacks are not, so adding the
        // same pair twice registers the listener twice.
        if (imageRequest) {
            if (null == imageResults) {
                imageResults = new ArrayList<>();
            }
            if (! imageResults.contains(request)) {
                imageResults.add(request);
            }
        }

        if (null == results) {
            results = new ArrayList<>();
        }
        if (! results.contains(request)) {
            results.add(request);
        }

        if (null == callbacks) {
            callbacks = new HashMap<>();
        }

        List<ResultListener> listeners;
        if (! callbacks.containsKey(request)) {
            listeners = new ArrayList<>();
            callbacks.put(request, listeners);
        } else {
            listeners = callbacks.get(request);
        }
        // Every callback is kept per request, so one request can fan out to several listeners.
        listeners.add(callback);
    }

}
