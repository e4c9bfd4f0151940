/*
 * Connects to an audio capture service and, once connected, sets up and starts microphone
 * recording as 16 kHz mono 16-bit PCM on a background AudioServiceThread. The ServiceConnection
 * callback does the setup: when the service has no thread yet, it probes the buffer size, stores
 * the configuration, starts a new thread, registers an AudioSink as a listener and asks the binder
 * to start recording. When the thread already exists and is idle, it only restarts recording.
 * stopRecording and release work through the binder and sink fields that the callback fills in,
 * and release tears everything down.
 */
package com.talbemex.capture.audio;

import a1.AudioConfiguration;
import a1.AudioObserver;
import a1.AudioSink;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.talbemex.capture.audio.AudioService.State;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.Objects;

public class AudioHelper {
    public AudioObserver observer;
    public final Context context;
    /**
     * Set to true once the connection callback has started recording, and set back to false by
     * stopRecording or a disconnect.
     */
    public boolean started;
    public AudioService.LocalBinder binder;
    public AudioSink sink;
    public boolean bound;
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            State defaultState = State.State_UNINITIALIZED;
            // The cast assumes the bound service hands back its own LocalBinder.
            binder = (AudioService.LocalBinder) iBinder;
            AudioServiceThread thread = binder.service.thread;
            Objects.toString(thread != null ? thread.state : defaultState);
            AudioServiceThread activeThread = binder.service.thread;
            State state = activeThread != null ? activeThread.state : defaultState;
            // No thread exists yet, so a configuration and a recording thread must be built first.
            if (state == State.State_UNINITIALIZED) {
                AudioConfiguration config = new AudioConfiguration(1, 1);
                config.sampleRates = new int[]{16000};
                config.sampleRate = 16000;
                AudioService.LocalBinder service = binder;
                Objects.requireNonNull(service);
                int[] sampleRates = config.sampleRates;
                int length = sampleRates.length;
                int i = 0;
                boolean configured;
                // Pick the first sample rate the device accepts and size the buffers for it
                while (true) {
                    // Running out of rates, or a hard error from getMinBufferSize, leaves
                    // configured false, so no thread is started.
                    if (i >= length) {
                        configured = false;
                        break;
                    }
                    int rate = sampleRates[i];
                    int minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    if (minBufferSize == -1) {
                        Log.e("AudioConfiguration", "Call to getMinBufferSize failed");
                        configured = false;
                        break;
                    }
                    // A result of -2 (AudioRecord.ERROR_BAD_VALUE) means this rate is unsupported,
                    // so the next rate in the array is tried.
                    if (minBufferSize != -2) {
                        config.sampleRate = rate;
                        // This is one second of 16-bit mono audio in bytes, and the buffer takes
                        // the larger of it and the platform minimum; at 16000 Hz that is 32000
                        // bytes.
                        int minSize = rate * 2 * 1;
                        if (minBufferSize < minSize) {
                            config.bufferSize = minSize;
                        } else {
                            config.bufferSize = minBufferSize;
                        }
                        // Both sides are constants and the test is false, so readSize is always
                        // one eighth of bufferSize; 32000 bytes gives 4000-byte reads.
                        if (0.125f > 1.0f) {
                            config.readSize = 1;
                        } else {
                            config.readSize = (int) (config.bufferSize * 0.125f);
                        }
                        configured = true;
                        break;
                    } else {
                        i++;
                    }
                }
                boolean started = false;
                if (configured) {
                    AudioService audioService = service.service;
                    audioService.configuration = config;
                    // The thread gets the service's own listener list, so the sink added below
                    // receives every buffer the thread reads.
                    AudioServiceThread recordingThread = new AudioServiceThread(audioService.configuration, audioService.listeners);
                    audioService.thread = recordingThread;
                    recordingThread.start();
                    started = true;
                }
                if (started) {
                    AudioHelper.this.started = true;
                    sink = new AudioSink(config, AudioHelper.this);
                    binder.service.listeners.add(sink);
                    binder.startRecording();
                }
            } else if (state == State.State_INITIALIZED || state == State.State_STOPPED) {
                binder.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A disconnect clears the local state and quits the sink's handler thread, but it does
            // not touch the recording thread.
            started = false;
            bound = false;
            if (sink != null) {
                HandlerThread handlerThread = sink.handlerThread;
                if (handlerThread != null) {
                    handlerThread.quitSafely();
                    handlerThread.interrupt();
                    sink.handlerThread = null;
                }
            }
            sink = null;
            binder = null;
        }
    };

    /**
     * The listener argument is not stored, and the context comes from the shared SdkInitProvider
     * instance.
     */
    public AudioHelper(AudioObserver observer, ServiceConnectedListener serviceConnectedListener) {
        this.observer = observer;
        Context context = SdkInitProvider.instance.context;
        this.context = context;
    }

    /**
     * Told when the service connects; no method of it is called.
     */
    public interface ServiceConnectedListener {
    }

    /**
     * Below API 23, permissions are granted at install time, so the check is skipped and the
     * result is true.
     */
    public static boolean hasAudioPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || SdkInitProvider.instance.context.checkSelfPermission(
                "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops recording and unbinds first, then uses the binder, which is still set, to shut down
     * the recording thread and clear listeners. Doing nothing when binder is null makes repeated
     * calls harmless.
     */
    public void release() {
        if (this.binder != null) {
            if (this.started) {
                stopRecording();
            }
            this.context.unbindService(this.connection);
        }
        if (binder != null) {
            AudioServiceThread thread = binder.service.thread;
            if (thread != null) {
                // Setting the exit flag and interrupting ends the thread loop, which is waited
                // for so the recorder is not stopped during a read; stop may throw if the
                // recorder never started, which is ignored.
                thread.state = State.State_UNINITIALIZED;
                try {
                    thread.exitRequested = true;
                    thread.interrupt();
                    thread.join();
                    AudioRecord audioRecord = thread.recorder;
                    if (audioRecord != null) {
                        audioRecord.stop();
                        thread.recorder.release();
                    }
                } catch (IllegalStateException | InterruptedException ignored) {
                }
                // Clearing the thread makes a later connection see UNINITIALIZED and build a new
                // thread.
                binder.service.thread = null;
            }
            binder.service.listeners.clear();
            this.binder = null;
        }
        if (sink != null) {
            HandlerThread handlerThread = sink.handlerThread;
            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread.interrupt();
                sink.handlerThread = null;
            }
            this.sink = null;
        }
    }

    /**
     * Only a thread that is RECORDING is asked to stop; the thread itself calls recorder.stop and
     * moves to STOPPED. In other states only the started flag is cleared.
     */
    public void stopRecording() {
        if (binder != null && this.started) {
            AudioServiceThread thread = binder.service.thread;
            if (thread != null && thread.state == State.State_RECORDING) {
                thread.state = State.State_STOP;
            }
            this.started = false;
        }
    }
}
