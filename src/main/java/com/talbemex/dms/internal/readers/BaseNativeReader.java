package com.talbemex.dms.internal.readers;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import app.callback.ResultListener;
import app.camera.FrameData;
import app.detect.ScanResult;
import app.scanner.ScanException;
import app.scanner.ScanParams;
import app.scanner.ScanTypes;

import com.talbemex.capture.camera.ImageFormat;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import perf.PerfEvent;
import perf.PerfMetric;
import perf.PerfMonitor;

/**
 * Base of the readers backed by a native engine: loads the engine library, reads the frames
 * handed to it on its own worker thread, throttled by its perf metric, within the crop region.
 */
public abstract class BaseNativeReader {

    public final String name;
    public final int priority;
    public final int flags;
    public final ScanTypes.ImageSymbology[] supportedTypes;
    public PerfMonitor.Scheduling scheduleType;

    /** Native engine handle */
    public long nativeHandle;
    public int resultMask;
    /** Set once the orientation and region are read on the first frame */
    public boolean orientationRead;
    public int displayOrientation;
    /** Frames handed to this reader */
    public long frameCount;
    public boolean enabled = true;
    public boolean debugInfoEnabled;
    /** Crop region, normalised to 0..1 */
    public RectF cropRect = new RectF(0, 0, 1, 1);

    /** Metadata of the result being reported */
    public final ResultListener map = new ResultListener(6);
    /** Last request reported */
    public final ResultListener lastRequest = new ResultListener(5);

    public PerfMetric readSession;
    public Worker worker;

    public BaseNativeReader(String name, int priority, int flags, ScanParams options,
                            PerfMonitor.Scheduling scheduleType, ScanTypes.ImageSymbology[] supportedTypes,
                            boolean paidSDK) throws UnsatisfiedLinkError, SecurityException, ScanException {
        // Loaded first, so a missing library throws UnsatisfiedLinkError before any field is set.
        System.loadLibrary(name);
        this.name = name;
        this.priority = priority;
        this.flags = flags;
        this.scheduleType = scheduleType;
        this.supportedTypes = supportedTypes;
        debugInfoEnabled = ScanParams.getBoolean(options, "OptionEntry7", "1");
    }

    public abstract void readFrame(ScanResult result, FrameData frame, int rotation, boolean force);

    /**
     * Keeps the requested flags that this reader supports.
     */
    public final void updateResultMask() {
        int mask = 0;
        for (ScanTypes.ImageSymbology type : supportedTypes) mask |= type.flag;
        // Example: supported flags 0b0110 and requested flags 0b0011 give a mask of 0b0010.
        resultMask = flags & mask;
    }

    /**
     * Registers the perf metric and starts the worker, which waits up to waitMs for each frame.
     */
    public final void startWorker(long waitMs) {
        // shouldProcess reads readSession, so it must not be called before this.
        readSession = PerfMonitor.getInstance().register(name, priority, enabled, scheduleType);
        worker = new Worker(waitMs);
        worker.start();
    }

    /**
     * The interrupt ends the worker's wait at once; join then waits for any read in progress to
     * finish.
     */
    public void stop() {
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join's exception cleared.
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        if (readSession != null) {
            PerfMonitor.getInstance().unregister(readSession);
            readSession = null;
        }
    }

    /**
     * Hands the frame to the worker, which signals its completionSignal when read.
     */
    public void submitFrame(ScanResult result, FrameData frame, int frameIndex) {
        // Requires startWorker first. The index is kept for the skip events that shouldProcess
        // records.
        frameCount = frameIndex;
        worker.result = result;
        worker.frame = frame;
        // The fields are set before the release, so the worker sees this frame once it takes the
        // permit.
        worker.frameReady.release();
    }

    /**
     * The throttle: after a read, the metric's current target of frames is skipped.
     */
    public final boolean shouldProcess() {
        if (!enabled) return false;
        // Example: with currentTarget 2, each read is followed by two skipped frames, and the next
        // frame is read.
        if (readSession.frameIndex > 0) {
            readSession.frameIndex--;
            readSession.record(new PerfEvent(frameCount, 4));
            return false;
        }
        readSession.frameIndex = readSession.currentTarget;
        return true;
    }

    public final int getScaledLeft(int width) {
        // The cast truncates: left 0.25 of width 1001 gives 250.
        return (int) (cropRect.left * width);
    }

    public final int getScaledTop(int height) {
        return (int) (cropRect.top * height);
    }

    public final int getScaledWidth(int width) {
        // width() is right minus left, so the full 0..1 crop gives the whole width.
        return (int) (cropRect.width() * width);
    }

    public final int getScaledHeight(int height) {
        return (int) (cropRect.height() * height);
    }

    /**
     * The engine's image type code of a frame format.
     */
    public final int mapImageType(ImageFormat format) {
        // The code is the enum's declaration position, so reordering ImageFormat changes what the
        // engine receives.
        return format.ordinal();
    }

    /**
     * True when at least one point lies inside a width x height image.
     */
    public final boolean hasPointInBounds(int width, int height, List<Point> points) {
        // An empty list gives false.
        for (Point p : points) {
            if (p.x >= 0 && p.y >= 0 && p.x < width && p.y < height) return true;
        }
        return false;
    }

    public class Worker extends Thread {
        public final long waitMs;
        public final Semaphore frameReady = new Semaphore(0);
        /**
         * Set by the owner; while null, nobody is told that a read finished.
         */
        public Semaphore completionSignal;
        public ScanResult result;
        public FrameData frame;

        public Worker(long waitMs) {
            super(name);
            this.waitMs = waitMs;
            // A daemon thread, so a worker that is never stopped does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // The timeout only lets the loop recheck the interrupt; without a frame
                    // nothing is read.
                    if (!frameReady.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) continue;
                } catch (InterruptedException e) {
                    break;
                }
                try {
                    // Reads happen only on this thread, so each reader handles one frame at a
                    // time.
                    readFrame(result, frame, displayOrientation, frame.flush);
                } catch (RuntimeException e) {
                    Log.e(name, "read failed", e);
                } finally {
                    // Released in finally so a waiter is signalled even when the read throws.
                    if (completionSignal != null) completionSignal.release();
                }
            }
        }
    }
}
