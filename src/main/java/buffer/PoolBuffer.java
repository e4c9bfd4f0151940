package buffer;

/**
 * Base of the buffers a BufferPool hands between its writer and its reader.
 */
public class PoolBuffer {
}
