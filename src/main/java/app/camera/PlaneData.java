package app.camera;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * One plane of a frame: its buffer with the row and pixel strides.
 */
public class PlaneData {

    public ByteBuffer buffer;
    public int pixelStride;
    public int rowStride;

    public PlaneData(ByteBuffer buffer, int pixelStride, int rowStride) {
        this.buffer = buffer;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
    }

    /**
     * Copies the image plane into a new buffer.
     */
    public PlaneData(Image.Plane plane) {
        // The null buffer is replaced by allocateFrom before the constructor returns.
        this(null, plane.getPixelStride(), plane.getRowStride());
        allocateFrom(plane.getBuffer());
    }

    public PlaneData(PlaneData other) {
        this(null, other.pixelStride, other.rowStride);
        allocateFrom(other.buffer);
    }

    public int size() {
        // A null buffer counts as 0; otherwise the capacity, not the bytes remaining.
        return buffer == null ? 0 : buffer.capacity();
    }

    /**
     * The plane type is its pixel stride: 1 for planar, 2 for interleaved chroma.
     */
    public int getType() {
        return pixelStride;
    }

    /**
     * Allocates a heap buffer of the source's capacity and copies the source into it, so the copy's
     * array can be read.
     */
    public void allocateFrom(ByteBuffer source) {
        // Sized by capacity; copyBuffer then copies from 0 up to the source's limit.
        buffer = ByteBuffer.allocate(source.capacity());
        copyBuffer(source);
    }

    /**
     * Copies the other plane's data and strides, growing this buffer when it is too small.
     */
    public void copyFrom(PlaneData other) {
        // Reallocates only when this buffer is smaller; a larger one is reused and keeps its old
        // bytes past the copied ones.
        if (buffer == null || buffer.capacity() < other.buffer.capacity()) {
            allocateFrom(other.buffer);
        } else {
            copyBuffer(other.buffer);
        }
        // Strides are copied only after the data copy has succeeded.
        pixelStride = other.pixelStride;
        rowStride = other.rowStride;
    }

    /**
     * Both buffers end rewound to 0, so readers start at the beginning; put throws
     * BufferOverflowException when this buffer is smaller than the source's limit.
     */
    private void copyBuffer(ByteBuffer source) {
        ((Buffer) source).rewind();
        ((Buffer) buffer).rewind();
        buffer.put(source);
        ((Buffer) source).rewind();
        ((Buffer) buffer).rewind();
    }
}
