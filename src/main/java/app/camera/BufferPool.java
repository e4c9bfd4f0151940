package app.camera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-plane RAW buffers of one size. CameraPreview takes them under the pool's lock and
 * recycles them here once the processing thread is done with them.
 */
public class BufferPool
{
    /**
     * Raw list of one-plane PlaneData arrays; take from it under the pool's lock, since recycle
     * adds under it.
     */
    public final List buffers = new ArrayList();

    public BufferPool(int size)
    {
        // One frame waiting in the exchanger, one being processed and one being filled.
        for (int i = 0; i < 3; ++i)
        {
            // Direct buffer with both strides left 0.
            buffers.add(new PlaneData[] { new PlaneData(ByteBuffer.allocateDirect(size), 0, 0) });
        }
    }

    public synchronized void recycle(PlaneData[] planes)
    {
        buffers.add(planes);
    }
}
