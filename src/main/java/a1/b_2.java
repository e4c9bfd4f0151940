package a1;

/**
 * Audio configuration: the candidate sample rates, the chosen rate, the record buffer size and
 * the read chunk size, both in bytes. The capture helper fills the fields.
 */
public class b_2 {
    public int[] a;
    public int b;
    public int c;
    public int d;

    /**
     * Called with (1, 1): one channel at one second of buffering; the helper sizes the buffers
     * itself, so neither is kept.
     */
    public b_2(int channels, int seconds) {
    }
}
