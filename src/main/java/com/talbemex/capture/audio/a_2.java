package com.talbemex.capture.audio;

import a1.c_2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioRecord;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.Objects;

/**
 * Binds to AudioService, starts a recording thread, and attaches a sink that receives captured
 * audio buffers.
 */
public class a_2 {
    public a1.a_2 d;
    public final Context a;
    public boolean f;
    public AudioService.a_2 b;
    public c_2 c;
    public boolean e;
    public final ServiceConnection g = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AudioService.b_2 defaultState = AudioService.b_2.State_UNINITIALIZED;
            a_2 capture = a_2.this;
            AudioService.a_2 binder = (AudioService.a_2) iBinder;
            capture.b = binder;
            b_2 thread = binder.this$0.e;
            // Result discarded; the call has no effect on state.
            Objects.toString(thread != null ? thread.e : defaultState);
            b_2 activeThread = a_2.this.b.this$0.e;
            int ordinal = (activeThread != null ? activeThread.e : defaultState).ordinal();
            // Ordinal 0 is the uninitialized state; only then is a new recording thread configured
            // and started. Ordinals 1 and 5 reuse the existing thread.
            if (ordinal == 0) {
                a1.b_2 config = new a1.b_2(1, 1);
                // Only 16000 Hz is tried, so the loop runs at most once.
                config.a = new int[]{16000};
                config.b = 16000;
                AudioService.a_2 service = a_2.this.b;
                Objects.requireNonNull(service);
                int[] sampleRates = config.a;
                int length = sampleRates.length;
                int i = 0;
                boolean configured;
                // Pick the first sample rate the device accepts and size the buffers for it
                while (true) {
                    if (i >= length) {
                        configured = false;
                        break;
                    }
                    int rate = sampleRates[i];
                    // Channel mask 16 and encoding 2 request mono 16-bit PCM.
                    int minBufferSize = AudioRecord.getMinBufferSize(rate, 16, 2);
                    // -1 is a hard error and stops the search; -2 means this rate is unsupported,
                    // so the next rate is tried.
                    if (minBufferSize == -1) {
                        Log.e("AudioConfiguration", "Call to getMinBufferSize failed");
                        configured = false;
                        break;
                    }
                    if (minBufferSize != -2) {
                        config.b = rate;
                        // One second of mono 16-bit audio: 16000 * 2 * 1 = 32000 bytes, the floor
                        // for the record buffer.
                        int minSize = rate * 2 * 1;
                        if (minBufferSize < minSize) {
                            config.c = minSize;
                        } else {
                            config.c = minBufferSize;
                        }
                        // Always false, so the read chunk is an eighth of the buffer: 32000 *
                        // 0.125 = 4000 bytes.
                        if (0.125f > 1.0f) {
                            config.d = 1;
                        } else {
                            config.d = (int) (config.c * 0.125f);
                        }
                        configured = true;
                        break;
                    } else {
                        i++;
                    }
                }
                boolean started = false;
                if (configured) {
                    AudioService audioService = service.this$0;
                    // The config is stored before the thread is built, because the thread reads
                    // its sizes from it.
                    audioService.f = config;
                    b_2 recordingThread = new b_2(audioService.f, audioService.g);
                    audioService.e = recordingThread;
                    recordingThread.start();
                    started = true;
                }
                if (started) {
                    a_2 capture2 = a_2.this;
                    capture2.f = true;
                    capture2.c = new c_2(config, capture2);
                    a_2 capture3 = a_2.this;
                    AudioService.a_2 boundService = capture3.b;
                    c_2 sink = capture3.c;
                    // The sink is registered on the service's listener list, which the recording
                    // thread iterates under a lock.
                    boundService.this$0.g.add(sink);
                    a_2.this.b.a();
                }
            } else if (ordinal == 1 || ordinal == 5) {
                a_2.this.b.a();
            }
        }

        // Resets all flags and stops the sink's handler thread so a later bind starts fresh.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            a_2 capture = a_2.this;
            capture.f = false;
            capture.e = false;
            c_2 sink = capture.c;
            if (sink != null) {
                HandlerThread handlerThread = sink.c;
                if (handlerThread != null) {
                    // quitSafely lets already-queued buffers finish before the handler thread
                    // exits.
                    handlerThread.quitSafely();
                    handlerThread.interrupt();
                    sink.c = null;
                }
            }
            a_2.this.c = null;
            a_2.this.b = null;
        }
    };

    /**
     * The context comes from the SDK init provider, not from the caller; the listener argument is
     * not kept.
     */
    public a_2(a1.a_2 observer, a to_serviceConnectedListener) {
        this.d = observer;
        Context context = SdkInitProvider.instance.context;
        this.a = context;
    }

    /**
     * Told when the service connects; no method of it is called.
     */
    public interface a {
    }

    /**
     * Before API 23 the permission is granted at install time, so the check always succeeds there.
     */
    public static boolean a() {
        return Build.VERSION.SDK_INT < 23 || SdkInitProvider.instance.context.checkSelfPermission("android.permission.RECORD_AUDIO") == 0;
    }

    /**
     * Tears down in order: stop recording if active, unbind, stop and release the thread's
     * recorder, clear listeners, then stop the sink.
     */
    public void b() {
        if (this.b != null) {
            if (this.f) {
                c();
            }
            this.a.unbindService(this.g);
        }
        AudioService.a_2 binder = this.b;
        if (binder != null) {
            b_2 thread = binder.this$0.e;
            if (thread != null) {
                // Setting the exit flag and interrupting ends the thread loop, which is waited
                // for so the recorder is not stopped during a read; stop may throw if the
                // recorder never started, which is ignored.
                thread.e = AudioService.b_2.State_UNINITIALIZED;
                try {
                    thread.i = true;
                    thread.interrupt();
                    thread.join();
                    AudioRecord audioRecord = thread.f;
                    if (audioRecord != null) {
                        audioRecord.stop();
                        thread.f.release();
                    }
                } catch (IllegalStateException | InterruptedException ignored) {
                }
                binder.this$0.e = null;
            }
            binder.this$0.g.clear();
            this.b = null;
        }
        c_2 sink = this.c;
        if (sink != null) {
            HandlerThread handlerThread = sink.c;
            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread.interrupt();
                sink.c = null;
            }
            this.c = null;
        }
    }

    /**
     * Asks the thread to stop only while it is recording; the flag is cleared even if no stop was
     * requested.
     */
    public void c() {
        AudioService.a_2 binder = this.b;
        if (binder != null && this.f) {
            b_2 thread = binder.this$0.e;
            if (thread != null && thread.e == AudioService.b_2.State_RECORDING) {
                thread.e = AudioService.b_2.State_STOP;
            }
            this.f = false;
        }
    }
}
