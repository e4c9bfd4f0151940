package pool;

import app.camera.FrameData;
import app.camera.PlaneData;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Direct buffers that frames from the heap are copied into before the readers get them.
 */
public class BufferPool {

    public final Queue<PooledBuffers> available = new ArrayDeque<>();

    public class PooledBuffers {
        /** Buffer of the first plane */
        public final ByteBuffer buffer;
        public final PlaneData[] planes = new PlaneData[3];

        public PooledBuffers(int capacity) {
            // Plane 0 starts at capacity bytes. Planes 1 and 2 are made the first time they are
            // needed.
            buffer = ByteBuffer.allocateDirect(capacity);
            planes[0] = new PlaneData(buffer, 1, 0);
        }

        /**
         * Copies the frame's byte[] or planes into these buffers and returns the frame over
         * them, as planes.
         */
        public FrameData bind(FrameData frame) {
            // A plain byte[] frame is treated as a single plane with the frame's stride.
            PlaneData[] source = frame.data instanceof byte[]
                    ? new PlaneData[]{new PlaneData(ByteBuffer.wrap((byte[]) frame.data), 1, frame.stride)}
                    : (PlaneData[]) frame.data;
            // A frame with more than three planes gets null instead of a copy.
            if (source.length > planes.length) return null;
            PlaneData[] bound = new PlaneData[source.length];
            for (int i = 0; i < source.length; i++) {
                // A plane smaller than its source is replaced by a direct buffer of the source's
                // size. A large enough plane is reused.
                if (planes[i] == null || planes[i].size() < source[i].size())
                    planes[i] = new PlaneData(ByteBuffer.allocateDirect(source[i].size()), 1, 0);
                planes[i].copyFrom(source[i]);
                // The returned frame sits over this entry's own buffers, so the next bind
                // overwrites it.
                bound[i] = planes[i];
            }
            FrameData copy = new FrameData(bound, frame.width, frame.height, frame.stride, frame.format, frame.flush);
            copy.captureResult = frame.captureResult;
            copy.colorGains = frame.colorGains;
            copy.colorTransform = frame.colorTransform;
            return copy;
        }
    }
}
