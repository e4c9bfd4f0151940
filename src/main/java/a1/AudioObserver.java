package a1;

/**
 * Receives the captured audio on the sink's thread, as a copy of the bytes that were read.
 */
public interface AudioObserver {
    /**
     * AudioSink passes the whole array, so length equals data.length there.
     */
    void onAudioData(byte[] data, int length);
}
