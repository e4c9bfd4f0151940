package com.talbemex.capture.audio;

import a1.AudioConfiguration;
import a1.AudioThreadListener;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that owns the recording thread, its configuration and the sinks that receive the
 * captured buffers.
 */
public class AudioService extends Service {
    public AudioServiceThread thread;
    public AudioConfiguration configuration;
    /**
     * Handed to the recording thread, which iterates it while holding the list's own lock.
     */
    public final List<AudioThreadListener> listeners = new ArrayList<>();

    /**
     * The thread's states; AudioServiceThread steps through them on each pass of its loop.
     */
    public enum State {
        State_UNINITIALIZED,
        State_INITIALIZED,
        State_RECORD,
        State_RECORDING,
        State_STOP,
        State_STOPPED,
        State_RESET,
        State_DESTROYED
    }

    /**
     * Binder handed to the capture helper; it reaches the service through its service field.
     */
    public static class LocalBinder extends Binder {
        public final AudioService service;

        public LocalBinder(AudioService audioService) {
            this.service = audioService;
        }

        /**
         * Starts or resumes recording; does nothing until a thread exists.
         */
        public void startRecording() {
            AudioServiceThread thread = this.service.thread;
            if (thread != null) {
                // The thread sees the new state on its next pass, since the state is volatile.
                thread.state = State.State_RECORD;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder over this same service.
        return new LocalBinder(this);
    }
}
