package engine;

import com.talbemex.dms.internal.readers.audioreader.AudioNative;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the audio watermark engine, which can't be had: a plain replacement that takes
 * AudioNative's blocks and detects nothing, so it never calls parseResultString back. Robolectric
 * binds AudioNative's native methods to it (robolectric.properties: instrumentedPackages and
 * shadows).
 */
@Implements(AudioNative.class)
public class ShadowAudioNative {

    /**
     * Any non-zero handle means initialised.
     */
    @Implementation
    protected long nativeInitialize() {
        return 1L;
    }

    @Implementation
    protected void nativeDeinitialize(long handle) {
    }

    @Implementation
    protected void nativeReceiveData(long handle, ByteBuffer buffer, int size) {
    }

    @Implementation
    protected void nativeReset(long handle) {
    }

    @Implementation
    protected void nativeSetIdle(long handle, int isIdle) {
    }
}
