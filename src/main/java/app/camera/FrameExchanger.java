/*
 * Single-slot hand-off between a frame producer and FrameProcessingThread. exchange stores the
 * newest frame under the lock, returns the one it replaced so the producer can reuse its buffers,
 * and releases a permit to wake the consumer. The consumer returns finished frames through
 * frameQueue. reset clears the slot, the queue and the cancelled flag between sessions.
 */
package app.camera;

import android.graphics.Point;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class FrameExchanger implements Cloneable
{
    public static final FrameExchanger instance = new FrameExchanger();

    public final ConcurrentLinkedQueue<FrameData> frameQueue = new ConcurrentLinkedQueue<>();


    public final ReentrantLock lock = new ReentrantLock();
    /**
     * A permit is released on every exchange even when the slot was already full, so permits can
     * outnumber frames; the consumer then wakes, finds a null slot and waits again.
     */
    public final Semaphore frameAvailable = new Semaphore(0);

    public boolean cancelled = false;
    public FrameData pendingFrame = null;

    public FrameExchanger()
    {
        new Point();
        try
        {
            Object.class.getMethod("clone");
        }
        catch (NoSuchMethodException e)
        {
        }
    }

    /**
     * Example: the producer passes frame B while A is still pending; B is stored and A is returned
     * to the producer for recycling.
     */
    public FrameData exchange(FrameData frame)
    {
        FrameData tmp;
        lock.lock();
        try
        {
            tmp = pendingFrame;
            pendingFrame = frame;
            frameAvailable.release();
        }
        finally
        {
            lock.unlock();
        }
        return tmp;
    }

    /**
     * Semaphore permits are not drained, so a thread started afterwards may wake once with no
     * frame to take.
     */
    public void reset()
    {
        cancelled = false;
        pendingFrame = null;
        frameQueue.clear();
    }
}
