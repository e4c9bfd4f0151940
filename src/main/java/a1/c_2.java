package a1;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Sink registered on the service: copies each buffer off the recording thread and hands it to the
 * capture helper's observer on its own handler thread.
 */
public class c_2 implements d_2 {
    public final com.talbemex.capture.audio.a_2 a;
    public final Handler b;
    public HandlerThread c;

    public c_2(b_2 config, com.talbemex.capture.audio.a_2 capture) {
        this.a = capture;
        HandlerThread handlerThread = new HandlerThread("AudioSinkThread");
        handlerThread.start();
        this.c = handlerThread;
        this.b = new Handler(handlerThread.getLooper());
    }

    @Override
    public void a(ByteBuffer byteBuffer) {
        // The recording thread reuses its buffer, so the bytes read are copied before the post.
        ByteBuffer source = byteBuffer.duplicate();
        ((Buffer) source).flip();
        final byte[] data = new byte[source.remaining()];
        source.get(data);
        // Posts are refused once the thread has quit, so late buffers are dropped.
        this.b.post(new Runnable() {
            @Override
            public void run() {
                a_2 observer = c_2.this.a.d;
                if (observer != null) {
                    observer.a(data, data.length);
                }
            }
        });
    }
}
