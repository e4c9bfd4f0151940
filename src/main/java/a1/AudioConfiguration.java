package a1;

/**
 * Audio configuration: the candidate sample rates, the chosen rate, the record buffer size and
 * the read chunk size, both in bytes. The capture helper fills the fields.
 */
public class AudioConfiguration {
    /**
     * All fields keep their defaults, null and 0, until the capture helper fills them.
     */
    public int[] sampleRates;
    public int sampleRate;
    public int bufferSize;
    public int readSize;

    /**
     * Called with (1, 1): one channel at one second of buffering; the helper sizes the buffers
     * itself, so neither is kept.
     */
    public AudioConfiguration(int channels, int seconds) {
    }
}
