package a1;

import android.os.Handler;
import android.os.HandlerThread;

import com.talbemex.capture.audio.AudioHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Sink registered on the service: copies each buffer off the recording thread and hands it to the
 * capture helper's observer on its own handler thread.
 */
public class AudioSink implements AudioThreadListener {
    public final AudioHelper helper;
    public final Handler handler;
    public HandlerThread handlerThread;

    public AudioSink(AudioConfiguration config, AudioHelper helper) {
        this.helper = helper;
        // The thread must be started before getLooper, which waits for a started thread's looper.
        HandlerThread handlerThread = new HandlerThread("AudioSinkThread");
        handlerThread.start();
        this.handlerThread = handlerThread;
        this.handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onBufferRead(ByteBuffer byteBuffer) {
        // The recording thread reuses its buffer, so the bytes read are copied before the post.
        ByteBuffer source = byteBuffer.duplicate();
        ((Buffer) source).flip();
        // The duplicate's flip sets limit to the read position and position to 0, leaving the
        // caller's buffer as it was; 320 bytes read give a 320-byte array.
        final byte[] data = new byte[source.remaining()];
        source.get(data);
        // Posts are refused once the thread has quit, so late buffers are dropped.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The observer is read when the post runs, so one set or cleared in the meantime
                // takes effect.
                AudioObserver observer = AudioSink.this.helper.observer;
                if (observer != null) {
                    observer.onAudioData(data, data.length);
                }
            }
        });
    }
}
