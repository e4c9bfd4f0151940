package engine;

import com.talbemex.dms.internal.readers.NativeTalbemexResult;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the image watermark engine, which can't be had and which no served package
 * replaces: a plain replacement that takes ReaderTalbemex's frames and finds nothing in them.
 * Robolectric binds ReaderTalbemex's native methods to it (robolectric.properties:
 * instrumentedPackages and shadows).
 */
@Implements(ReaderTalbemex.class)
public class ShadowReaderTalbemex {

    private static final NativeTalbemexResult[] NONE = new NativeTalbemexResult[0];

    @Implementation
    protected static void nativeInit() {
    }

    /**
     * Any non-zero handle means initialised.
     */
    @Implementation
    protected long nativeInitialize(int resultConstraints, int readMode, String options, byte[] keyBytes) {
        return 1L;
    }

    @Implementation
    protected NativeTalbemexResult[] nativeReadImagePlanar(long handle, int type, ByteBuffer y, ByteBuffer u,
            ByteBuffer v, int width, int height, int yRowStride, int yPixStride, int uRowStride,
            int uPixStride, int vRowStride, int vPixStride, int orientation) {
        return NONE;
    }

    @Implementation
    protected NativeTalbemexResult[] nativeReadImage(long handle, int type, ByteBuffer pixels, int width,
            int height, int depth, int orientation) {
        return NONE;
    }

    @Implementation
    protected NativeTalbemexResult[] nativeReadImageRaw(long handle, ByteBuffer pixels, int width, int height,
            int orientation, float[] colorTransform, float[] colorGains) {
        return NONE;
    }

    @Implementation
    protected void nativeUninitialize(long handle) {
    }

    @Implementation
    protected boolean nativeSetImageRegion(long handle, float l, float t, float r, float b) {
        return true;
    }
}
