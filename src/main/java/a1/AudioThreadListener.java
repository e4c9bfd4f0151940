package a1;

import java.nio.ByteBuffer;

/**
 * Listener of the recording thread. The buffer holds the bytes read from position 0 up to its
 * position, and is reused after the call returns.
 */
public interface AudioThreadListener {
    /**
     * Called on the recording thread; keep what is needed before returning.
     */
    void onBufferRead(ByteBuffer byteBuffer);
}
