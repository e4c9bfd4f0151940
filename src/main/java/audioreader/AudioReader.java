package audioreader;

import app.scanner.ScanException;
import app.scanner.ScanListener;
import app.scanner.ScanParams;
import app.scanner.ScanTypes;

import com.talbemex.capture.audio.AudioHelper;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;

/**
 * An implementation of reader to process audio from the microphone: the capture helper's sink
 * writes each buffer to the native detector.
 */
public class AudioReader extends ScanTypes implements a1.AudioObserver {

    public AudioHelper audioHelper;
    public AudioNative audioNative;
    public ScanListener listener;

    /**
     * Initialise a new reader for audio capture. The helper is bound to AudioService by the
     * caller.
     *
     * @param params          The scanning parameters.
     * @param callback        The callback to receive scanning events.
     * @param serviceListener Told when the service connects.
     */
    public AudioReader(int flags, ScanParams params, ScanListener callback, AudioHelper.ServiceConnectedListener serviceListener) throws ScanException {
        super(flags, params);
        this.listener = callback;

        // Held through setup, so a buffer from the sink waits in onAudioData until the native side
        // is started.
        this.lock.lock();

        try {
            // If AudioNative fails, no helper is made and finally still releases the lock.
            this.audioNative = new AudioNative(callback);
            this.audioNative.start();
            this.audioHelper = new AudioHelper(this, serviceListener);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Called on the sink's thread; the buffer is dropped once the reader is torn down.
     */
    @Override
    public void onAudioData(byte[] data, int length) {
        this.lock.lock();

        try {
            if (this.audioNative != null) {
                // Written under the lock, so a write never overlaps a change to audioNative made
                // under it.
                this.audioNative.writeAudio(data, length);
            }
        } finally {
            this.lock.unlock();
        }
    }
}
