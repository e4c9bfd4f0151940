package buffer;

import com.talbemex.dms.internal.readers.audioreader.AudioNative;

/**
 * Makes the pool's buffers. The default makes two-second blocks of 16 kHz audio: 16000 samples
 * with a window overlap of 2, i.e. 64000 bytes.
 */
public interface BufferCallback {
    default PoolBuffer newBuffer() {
        // Each call makes a new buffer; the pool calls it at most count times.
        return new AudioNative.AudioBuffer(16000, 2);
    }
}
