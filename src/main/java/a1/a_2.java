package a1;

/**
 * Receives the captured audio on the sink's thread, as a copy of the bytes that were read.
 */
public interface a_2 {
    void a(byte[] data, int length);
}
