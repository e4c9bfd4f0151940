package com.talbemex.capture.audio;

import a1.d_2;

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
    public com.talbemex.capture.audio.b_2 e;
    public a1.b_2 f;
    public final List<d_2> g = new ArrayList<>();

    /**
     * The thread's states; b_2 switches on their ordinals, so the order must not change.
     */
    public enum b_2 {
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
     * Binder handed to the capture helper; it reaches the service through this$0.
     */
    public static class a_2 extends Binder {
        public final AudioService this$0;

        public a_2(AudioService audioService) {
            this.this$0 = audioService;
        }

        /**
         * Starts or resumes recording; does nothing until a thread exists.
         */
        public void a() {
            com.talbemex.capture.audio.b_2 thread = this.this$0.e;
            if (thread != null) {
                thread.e = b_2.State_RECORD;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new a_2(this);
    }
}
