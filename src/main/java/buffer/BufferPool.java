package buffer;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fixed set of buffers passed from one writer to one reader: the writer takes free buffers and
 * returns them resolved (full); the reader takes resolved buffers and returns them free.
 */
public class BufferPool {

    public final LinkedBlockingQueue<PoolBuffer> free = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<PoolBuffer> resolved = new LinkedBlockingQueue<>();

    public final ReaderSide readerSide = new ReaderSide();
    public final WriterSide writerSide = new WriterSide();

    public final BufferCallback callback;
    /**
     * Buffers still to be made; they are made on demand, up to the count given.
     */
    public int unmade;

    public BufferPool(int count, BufferCallback callback) {
        this.callback = callback;
        // Buffers are made lazily, so a pool that is never used allocates nothing.
        this.unmade = count;
    }

    /**
     * Drops every resolved buffer the reader has not taken yet, so the writer can reuse it.
     */
    public void flush() {
        // drainTo does not block; a buffer the reader already holds is not affected.
        resolved.drainTo(free);
    }

    public class ReaderSide {
        /**
         * Blocks until the writer resolves a buffer; an interrupt ends the wait.
         */
        public PoolBuffer getResolvedBuffer() throws InterruptedException {
            return resolved.take();
        }

        public void returnFreeBuffer(PoolBuffer buffer) {
            free.add(buffer);
        }
    }

    public class WriterSide {
        /**
         * Returns null when every buffer is made and resolved or held by the reader.
         */
        public PoolBuffer getFreeBuffer() {
            // Free buffers are reused before new ones are made.
            PoolBuffer buffer = free.poll();
            // unmade is read and decremented without a lock, so only the single writer may call
            // this.
            if (buffer == null && unmade > 0) {
                unmade--;
                buffer = callback.newBuffer();
            }
            return buffer;
        }

        public void returnResolvedBuffer(PoolBuffer buffer) {
            // Unbounded queue, so add never blocks or fails.
            resolved.add(buffer);
        }
    }
}
