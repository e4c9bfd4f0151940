/*
 * Streams audio bytes from a caller into a native detector through a pool of direct byte buffers,
 * with a writer side and a reader thread. writeAudio copies incoming bytes into pool buffers and
 * hands each full one to the reader side. The AudioThread loop takes those buffers, passes them
 * with the idle flag to the native code, and returns them as free. start() creates the handle,
 * timer, pool and thread, and stop() joins the thread, flushes the pool and releases the handle,
 * both under stateLock. The starved flag links the two sides: the writer sets it when it runs out
 * of free buffers, and the reader then resets the native state once before its next buffer.
 */
package com.talbemex.dms.internal.readers.audioreader;

import android.util.Log;

import buffer.BufferCallback;
import buffer.BufferPool;
import buffer.PoolBuffer;
import app.detect.ScanDispatcher;
import app.detect.ScanResult;
import app.callback.ResultListener;
import perf.PerfEvent;
import perf.PerfMetric;
import perf.PerfMonitor;
import app.request.ScanRequest;
import api.Component;
import app.scanner.ScanListener;
import app.scanner.ScanTypes;
import tracking.Tracker;

import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioNative extends ScanDispatcher {

    private static final String TAG = "AudioNative";

    /**
     * Zero means not started or already stopped; writeAudio, start and stop test it under
     * stateLock, and the reader thread passes it to every native call it makes.
     */
    public long nativeHandle;
    public AudioThread thread;

    public final Object stateLock = new Object(); // for writeAudio(), start() and stop()
    public final Object queueLock = new Object();
    /**
     * Set by writeAudio when no free buffer is available; feedBuffer clears it with compareAndSet,
     * so one reset follows each starvation however often the writer sets it meanwhile.
     */
    public final AtomicBoolean starved = new AtomicBoolean(false);
    /**
     * Read before every buffer and passed to the native side as 1 for true or 0 for false.
     */
    public final AtomicBoolean idle = new AtomicBoolean(false);

    public ScanListener listener;
    /**
     * Its value holds the last request dispatched by parseResultString, compared with each new
     * detection to mark repeats.
     */
    public final ResultListener lastResult = new ResultListener(5);

    public PerfMetric timer;

    public BufferPool bufferPool;
    public PoolBuffer currentBuffer;
    /**
     * Counts samples written since the last start(), at two bytes per sample.
     */
    public long sampleCount;

    public final native long nativeInitialize();

    public final native void nativeDeinitialize(long handle);

    public final native void nativeReceiveData(long handle, ByteBuffer buffer, int size);

    public final native void nativeReset(long handle);

    public final native void nativeSetIdle(long handle, int isIdle);

    /**
     * Processes one buffer per call: takes a resolved buffer, rewinds it so the native call reads
     * from position zero, resets native state if the writer starved, sends the bytes, then returns
     * the buffer to the free side. An Exception thrown here ends the AudioRunnable loop.
     */
    public static void feedBuffer(AudioNative audioNative, BufferPool.ReaderSide readerside) throws Exception {
        // wait for incoming buffers and process
        try {
            PerfEvent callbackEvent = new PerfEvent(0L, 2);
            PoolBuffer curr = readerside.getResolvedBuffer();
            ByteBuffer buffer = ((AudioNative.AudioBuffer) curr).buffer;
            buffer.rewind();
            // The reset happens before the new buffer is fed, so the native state starts fresh
            // after the writer had to flush buffers.
            if (audioNative.starved.compareAndSet(true, false)) {
                audioNative.nativeReset(audioNative.nativeHandle);
            }
            audioNative.timer.record(callbackEvent);
            // The expected value is the byte count divided by 32000 and scaled by 1000, so a
            // 6400-byte buffer gives 200.
            PerfEvent processEvent = new PerfEvent((long) (buffer.remaining() / 32000.0F * 1000.0F), 3);
            int isIdle = 0;
            if (audioNative.idle.get()) {
                isIdle = 1;
            }
            audioNative.nativeSetIdle(audioNative.nativeHandle, isIdle);
            audioNative.nativeReceiveData(audioNative.nativeHandle, buffer, buffer.remaining());
            audioNative.timer.record(processEvent);
            // The buffer goes back only after nativeReceiveData returns, so the writer cannot
            // refill bytes while the native call is still reading them.
            readerside.returnFreeBuffer(curr);
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Each element must be an object with an integer detect field. Each nonzero entry builds a
     * request from its cpm_path string, tags it with the audio symbology and is dispatched at
     * once, one ScanResult per detection. A JSONException stops the loop and logs, but detections
     * already dispatched stay dispatched.
     */
    private void parseResultString(String data) {
        String NAME_DETECT = "detect";
        String NAME_CPM_PATH = "cpm_path";

        try {
            JSONArray ret = new JSONArray(data);
            for (int i = 0; i < ret.length(); i++) {
                JSONObject item = (JSONObject) ret.get(i);
                if (item.getInt(NAME_DETECT) != 0) {
                    String payloadString = item.getString(NAME_CPM_PATH);
                    ScanRequest request = new ScanRequest(payloadString);
                    request.symbology = ScanTypes.AudioSymbology.Audio_Talbemex;
                    ScanResult result = new ScanResult();
                    ResultListener map = new ResultListener(6);
                    // newRequest is false when the same payload arrives twice in a row.
                    boolean newRequest = !request.equals(lastResult.value);
                    lastResult.value = request;
                    result.addResult(request, map, newRequest);
                    dispatch(listener, result, ScanTypes.MediaType.Audio);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON data returned from native detector");
        }
    }

    /**
     * Splits length bytes across pool buffers, filling the current buffer from its position and
     * handing it to the reader side once full, so a partial buffer carries over to the next call.
     * With a 4096-byte buffer at position 3000 and length 2000, the first pass copies 1096 bytes
     * and hands the buffer off, and the second fetches a fresh buffer and copies the other 904.
     * Without a native handle the data is dropped after logging.
     */
    public void writeAudio(byte[] data, int length) {
        PerfEvent inputEvent = new PerfEvent(0L, 1);
        synchronized (stateLock) {
            if (nativeHandle != 0) {
                int curr = 0;
                int remaining = length;
                BufferPool.WriterSide writerside = bufferPool.writerSide;

                while (remaining > 0) {
                    if (currentBuffer == null) {
                        // Fetch a buffer. If there is none available currently, we need to wait for
                        // one.
                        currentBuffer = writerside.getFreeBuffer();
                        if (currentBuffer != null) ((AudioBuffer) currentBuffer).buffer.clear();
                    }
                    // Flush and fetch repeat until a buffer is obtained; the caller does not
                    // return meanwhile and stateLock stays held.
                    while (currentBuffer == null) {
                        starved.set(true); // Threading note: starved doesn't need to be atomic with
                        // respect to getFreeBuffer()
                        bufferPool.flush();
                        currentBuffer = writerside.getFreeBuffer();
                        // A flushed buffer comes back full, so it is emptied like a fetched one.
                        if (currentBuffer != null) ((AudioBuffer) currentBuffer).buffer.clear();
                    }
                    // now decide how much data we can fill up with
                    ByteBuffer localBuffer = ((AudioBuffer) currentBuffer).buffer;
                    int toCopy = Math.min((localBuffer.capacity() - localBuffer.position()), remaining);
                    localBuffer.put(data, curr, toCopy);
                    if (localBuffer.position() == localBuffer.capacity()) {
                        // the buffer is full, so return it to the reader thread
                        writerside.returnResolvedBuffer(currentBuffer);
                        currentBuffer = null;
                    }
                    // now adjust the data which still needs to be copied
                    curr += toCopy;
                    remaining -= toCopy;
                    // Integer division by two counts whole 16-bit samples.
                    sampleCount += (toCopy / 2);
                }
            } else Log.e(TAG, "native code is not initialized!");
        }
        timer.record(inputEvent);
    }

    /**
     * If nativeInitialize returns zero, the handle stays zero, so no thread starts and later
     * writeAudio calls only log.
     */
    public void start() {
        synchronized (stateLock) {
            // A second start() while running does nothing, keeping its timer; the pool is kept
            // across restarts.
            if (nativeHandle == 0) {
                timer = PerfMonitor.getInstance().register(TAG, 1, false, PerfMonitor.Scheduling.Realtime);
                sampleCount = 0;
                nativeHandle = nativeInitialize();
                if (nativeHandle != 0) {
                    if (bufferPool == null)
                        bufferPool = new BufferPool(156, new NoOpCallback());
                    thread = new AudioThread();
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                } else Log.e(TAG, "Native code initialization failed");
            }
        }
    }

    /**
     * The order matters: the reader thread must finish before the handle is released, because it
     * passes nativeHandle to every native call. The partial current buffer is then handed to the
     * reader side and the pool flushed before deinitializing.
     */
    public void stop() {
        synchronized (stateLock) {
            if (nativeHandle != 0) {
                // tell thread to shut down but wait until it finishes. The thread may be sleeping so keep trying
                // if interrupted.
                Thread localthread = thread;
                // The interrupt flag ends the AudioRunnable loop at its next Thread.interrupted()
                // check.
                localthread.interrupt();
                while (true) {
                    try {
                        localthread.join();
                        break;
                    } catch (InterruptedException ignored) {
                    }
                }
                if (currentBuffer != null)
                    bufferPool.writerSide.returnResolvedBuffer(currentBuffer);
                currentBuffer = null;
                bufferPool.flush();

                nativeDeinitialize(nativeHandle);
                nativeHandle = 0;

                PerfMonitor.getInstance().unregister(timer);
            }
        }
    }

    /**
     * Only stores the listener and registers with the tracker; the native handle and reader thread
     * come from start().
     */
    public AudioNative(ScanListener listener) throws UnsatisfiedLinkError, SecurityException {
        this.listener = listener;
        Tracker.forComponent(Component.READER).register(SdkInitProvider.instance.context, "AudioWatermark");
    }

    public class AudioThread extends Thread {
        public AudioThread() {
            super(new AudioRunnable());
        }
    }

    public class AudioRunnable implements Runnable {
        @Override
        public void run() {
            // Loops until the thread is interrupted or feedBuffer throws an Exception, whichever
            // comes first.
            BufferPool.ReaderSide readerside = bufferPool.readerSide;
            while (!Thread.interrupted()) {
                try {
                    feedBuffer(AudioNative.this, readerside);
                } catch (Exception ignored) {
                    return;
                }
            }
        }
    }

    public static class NoOpCallback implements BufferCallback {
    }

    public static class AudioBuffer extends PoolBuffer {
        public final ByteBuffer buffer;

        /**
         * Capacity is targetLength times windowOverlap times two, so 1024 and 2 give 4096 bytes;
         * allocateDirect makes a direct buffer that JNI code can reach by address.
         */
        public AudioBuffer(int targetLength, int windowOverlap) {
            // two bytes per 16-bit sample
            buffer = ByteBuffer.allocateDirect(targetLength * windowOverlap * 2);
        }
    }

}
