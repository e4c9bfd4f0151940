package app.detect;

import com.talbemex.dms.internal.NV21Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.scanner.ImageFrame;

/**
 * Pool of reusable image frames shared by the scan results, with the helper used to
 * copy frame data into their direct buffers.
 */
public class FramePool {

    /**
     * Created lazily by ScanResult.fillFrame on first use, with no locking around the creation.
     */
    public static FramePool instance;

    /**
     * Frame buffers that are not attached to any ScanResult, for (re)use
     */
    public final List<ImageFrame> pool;

    /**
     * Frame buffers for each frameIndex, for re-use with the same index
     */
    public final HashMap<Integer, ImageFrame> framesById;

    public final NV21Helper yuvHelper;
    /**
     * Byte size every pooled buffer was allocated for. It is 0 until the first frame, and raising
     * it drops all pooled and indexed frames.
     */
    public int bufferSize;

    public FramePool() {
        // Only the pool list is synchronized. framesById is a plain HashMap, so callers must guard
        // it themselves.
        pool = Collections.synchronizedList(new ArrayList<ImageFrame>());
        framesById = new HashMap<>();
        yuvHelper = new NV21Helper();
        bufferSize = 0;
    }

}
