package com.talbemex.capture.audio;

import a1.d_2;

import android.media.AudioRecord;
import android.os.Process;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

/**
 * Recording thread driven by a volatile state read on each loop pass; other threads change the
 * state to control it.
 */
public class b_2 extends Thread {
    public AudioRecord f;
    public final a1.b_2 g;
    public volatile AudioService.b_2 e = AudioService.b_2.State_UNINITIALIZED;
    public final List<d_2> h;
    public boolean i;
    public final Runnable j = new Runnable() {
        @Override
        public void run() {
            AudioService.b_2 defaultState = AudioService.b_2.State_UNINITIALIZED;
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            Thread.currentThread().setName("AudioServiceThread");
            int bufferSize = b_2.this.g.d;
            // A direct buffer of the configured read-chunk size, reused for every read.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
            // Each pass performs one step for the current state ordinal
            while (!b_2.this.i && !Thread.interrupted()) {
                switch (b_2.this.e.ordinal()) {
                    // Idle states poll every 200 ms instead of spinning.
                    case 1:
                    case 5:
                        Objects.requireNonNull(b_2.this);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ignored) {
                        }
                        break;
                    case 2: {
                        b_2 thread = b_2.this;
                        AudioRecord audioRecord = thread.f;
                        // The first pass only creates the recorder; recording starts on the next
                        // pass. A recorder left uninitialized (state 0) is released and dropped so
                        // creation is retried after the idle states' 200 ms.
                        if (audioRecord == null) {
                            a1.b_2 config = b_2.this.g;
                            thread.f = new AudioRecord(1, config.b, 16, 2, config.c);
                            if (b_2.this.f.getState() == 0) {
                                b_2.this.f.release();
                                b_2.this.f = null;
                                try {
                                    Thread.sleep(200L);
                                } catch (InterruptedException ignored) {
                                }
                            }
                            break;
                        }
                        try {
                            audioRecord.startRecording();
                        } catch (IllegalStateException ex) {
                            Log.e("AudioServiceThread", "Couldn't get AudioRecord instance", ex);
                            break;
                        }
                        b_2.this.e = AudioService.b_2.State_RECORDING;
                        break;
                    }
                    case 3: {
                        int readBytes = b_2.this.f.read(byteBuffer, bufferSize);
                        // A negative count is an error; zero bytes while the recorder reports
                        // stopped (1) also counts as a failure. Either case moves to reset.
                        if (readBytes >= 0 && (readBytes != 0 || b_2.this.f.getRecordingState() != 1)) {
                            ((Buffer) byteBuffer).position(readBytes);
                            List<d_2> listeners = b_2.this.h;
                            // Synchronized on the shared list, which the capture side mutates.
                            synchronized (listeners) {
                                for (d_2 listener : b_2.this.h) {
                                    listener.a(byteBuffer);
                                }
                            }
                            break;
                        }
                        b_2.this.e = AudioService.b_2.State_RESET;
                        break;
                    }
                    case 4:
                        try {
                            b_2.this.f.stop();
                        } catch (IllegalStateException ex) {
                            // A failed stop falls back to the uninitialized state.
                            b_2.this.e = defaultState;
                            break;
                        }
                        b_2.this.e = AudioService.b_2.State_STOPPED;
                        break;
                    // Reset releases the recorder, waits 250 ms, then resumes recording unless a
                    // stop request arrived during the wait.
                    case 6:
                        try {
                            b_2.this.f.stop();
                        } catch (IllegalStateException ex) {
                            b_2.this.e = defaultState;
                            b_2.this.f = null;
                            break;
                        }
                        b_2.this.f.release();
                        b_2.this.f = null;
                        try {
                            Thread.sleep(250L);
                        } catch (InterruptedException ignored) {
                        }
                        if (b_2.this.e != AudioService.b_2.State_STOP) {
                            b_2.this.e = AudioService.b_2.State_RECORD;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Marks the thread as finished once the exit flag or an interrupt ends the loop.
            b_2.this.e = AudioService.b_2.State_DESTROYED;
        }
    };

    public b_2(a1.b_2 config, List<d_2> listeners) {
        this.g = config;
        this.e = AudioService.b_2.State_INITIALIZED;
        this.h = listeners;
        this.i = false;
    }

    @Override
    public void run() {
        super.run();
        j.run();
    }
}
