/*
 * Tests the audio path of the detector view: Robolectric's AudioRecord is fed from a queue of test
 * chunks, the native engine is replaced by a shadow that logs block sizes and resets, and a
 * DetectorFragment's view gets an AudioReader whose helper binds to a real AudioService. The tests
 * cover PCM reaching the engine in 64000-byte blocks, engine results dispatched as audio text
 * results, recording stopping on pause and restarting on resume, unbinding on destroy or when the
 * view leaves for the back stack, and the buffer pool flushing with an engine reset after a
 * starved write.
 */
package audioreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.camera2.DetectorFragment;
import app.request.ScanRequest;
import app.scanner.DetectionResult;
import app.scanner.ScanListener;
import app.scanner.ScanTypes;

import buffer.BufferPool;

import com.talbemex.capture.audio.AudioHelper;
import com.talbemex.capture.audio.AudioService;
import com.talbemex.capture.audio.AudioServiceThread;
import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import scanner.ResultCallback;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioReaderTest.Engine.class)
public class AudioReaderTest {

    /** The engine of these tests: it logs each block's size, and -1 for a reset. */
    @Implements(AudioNative.class)
    public static class Engine {
        /**
         * Static, so it is shared across tests and cleared in setUp; being a blocking queue lets a
         * test wait with poll while the engine is called from another thread.
         */
        static final LinkedBlockingQueue<Integer> calls = new LinkedBlockingQueue<>();

        @Implementation
        protected long nativeInitialize() {
            // A fixed handle; the other shadowed methods ignore theirs.
            return 1L;
        }

        @Implementation
        protected void nativeReceiveData(long handle, ByteBuffer buffer, int size) {
            // Only the size is logged; the buffer content is never read.
            calls.add(size);
        }

        @Implementation
        protected void nativeReset(long handle) {
            calls.add(-1);
        }
    }

    /** What the microphone hears: the chunks queued by a test, else silence after a short wait. */
    final LinkedBlockingQueue<byte[]> mic = new LinkedBlockingQueue<>();
    ActivityController<FragmentActivity> activity;
    DMSDetectorView view;
    AudioReader reader;

    @Before
    public void setUp() {
        Engine.calls.clear();
        // the system creates the SDK's provider at start
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // Each AudioRecord read takes one queued chunk, waiting at most 20 ms, and with none it
        // reports 0 bytes read, so recording carries on over silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    byte[] chunk = mic.poll(20, TimeUnit.MILLISECONDS);
                    if (chunk == null) return 0;
                    // Writing through a duplicate leaves the caller's position and limit as they
                    // were, and clear starts the copy at index 0 whatever the caller's position.
                    ByteBuffer target = buffer.duplicate();
                    target.clear();
                    target.put(chunk);
                    // A chunk longer than the buffer's capacity would make put throw
                    // BufferOverflowException.
                    return chunk.length;
                } catch (InterruptedException e) {
                    return -3;
                }
            }
        });
    }

    /**
     * Releases the helper and stops the native side when a test created them, so no background
     * work carries into the next test.
     */
    @After
    public void tearDown() {
        if (reader != null && reader.audioHelper != null) reader.audioHelper.release();
        if (reader != null && reader.audioNative != null) reader.audioNative.stop();
    }

    /**
     * Puts an audio reader on a started DetectorFragment's view, then resumes the fragment, whose
     * onResume binds the reader's helper to the service.
     */
    AudioService resume(ResultCallback callback) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioService service = Robolectric.setupService(AudioService.class);
        // Binding to AudioService is answered with the service's own binder, so the helper binds
        // to the service set up here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(FragmentActivity.class).create().start();
        DetectorFragment fragment = new DetectorFragment();
        activity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        view = fragment.detectorView;
        view.detectionStateHolder = callback;
        reader = new AudioReader(0x1000000, null, view.detectionListener, null);
        view.audioReader = reader;
        activity.resume();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Waits up to about two seconds (200 rounds of 10 ms) for the service thread to reach state,
     * then asserts it, so a timeout fails showing both states.
     */
    static void await(AudioService service, AudioService.State state) throws InterruptedException {
        for (int i = 0; i < 200 && service.thread.state != state; i++) Thread.sleep(10);
        assertEquals(state, service.thread.state);
    }

    @Test
    public void recordedPcmReachesEngineBlocksAndResultsAreDispatchedAsAudio() throws Exception {
        final List<DetectionResult> heard = new ArrayList<>();
        AudioService service = resume(new ResultCallback() {
            @Override
            public List<ScanRequest> requestsOf(DetectionResult result) {
                heard.add(result);
                return null;
            }

            @Override
            public List<ScanRequest> resolve(DetectionResult result) {
                throw new AssertionError("dispatched as an image result");
            }

            @Override
            public void onResolved(y1.DetectionResult result) {
            }
        });
        await(service, AudioService.State.State_RECORDING);
        // 16 chunks of 4000 bytes, two seconds at 16 kHz, fill one 64000-byte block
        for (int i = 0; i < 16; i++) mic.add(new byte[4000]);
        // One call of the full 64000 bytes shows the chunks are gathered into a block before the
        // engine sees them, not passed one by one.
        assertEquals(Integer.valueOf(64000), Engine.calls.poll(5, TimeUnit.SECONDS));

        // parseResultString is private, so it is called by reflection with a two-entry result
        // string.
        Method parse = AudioNative.class.getDeclaredMethod("parseResultString", String.class);
        parse.setAccessible(true);
        // Only the entry with detect 1 becomes a request; the detect 0 entry is dropped.
        parse.invoke(reader.audioNative, "[{\"detect\":0,\"cpm_path\":\"AudioTalbemex.x.v0.1\"},"
                + "{\"detect\":1,\"cpm_path\":\"AudioTalbemex.x.v0.2\"}]");
        // Results are dispatched through the main looper, so it is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // requestsOf got exactly one result and the throwing resolve was never called, so the
        // audio result took the text path, not the image one.
        assertEquals(1, heard.size());
        List<ScanRequest> requests = heard.get(0).getResults();
        assertEquals(Collections.singletonList(new ScanRequest("AudioTalbemex.x.v0.2")), requests);
        // The request's prefix selects the audio symbology checked here.
        assertEquals(ScanTypes.AudioSymbology.Audio_Talbemex, requests.get(0).symbology);
    }

    @Test
    public void pauseStopsRecordingResumeRestartsItAndDestroyUnbinds() throws Exception {
        AudioService service = resume(null);
        // Kept before the lifecycle steps because destroy clears view.audioReader.
        AudioHelper helper = reader.audioHelper;
        await(service, AudioService.State.State_RECORDING);
        // Pausing stops recording and marks the helper not started; resuming records again.
        activity.pause();
        await(service, AudioService.State.State_STOPPED);
        assertFalse(helper.started);
        activity.resume();
        await(service, AudioService.State.State_RECORDING);

        // Kept because destroy clears service.thread.
        AudioServiceThread thread = service.thread;
        activity.pause().stop().destroy();
        // Waits up to two seconds for the thread to end before reading its final state.
        thread.join(2000);
        // Destroy detaches the reader, ends the thread in State_DESTROYED, clears the service's
        // thread and listeners, and unbinds the helper's connection.
        assertNull(view.audioReader);
        assertEquals(AudioService.State.State_DESTROYED, thread.state);
        assertNull(service.thread);
        assertTrue(service.listeners.isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections().contains(helper.connection));
    }

    @Test
    public void viewLeftForTheBackStackReleasesItsReader() throws Exception {
        resume(null);
        AudioHelper helper = reader.audioHelper;
        FragmentManager fragments = activity.get().getSupportFragmentManager();
        // Replacing the fragment with addToBackStack destroys its view but keeps the fragment, and
        // that alone must release the reader and unbind the helper.
        fragments.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        assertNull(view.audioReader);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections().contains(helper.connection));

        // the view that comes back hooks the camera again
        fragments.popBackStackImmediate();
        DMSDetectorView back = ((DetectorFragment) fragments.findFragmentById(android.R.id.content)).detectorView;
        // assertSame checks identity, so the camera's listener is the returning view's source, not
        // the released view's.
        assertSame(back.cameraSource, CameraWrapperBase.instance.getListener());
    }

    @Test
    public void starvedWriterFlushesThePoolAndTheEngineIsReset() throws Exception {
        // A standalone AudioNative with an empty ScanListener, not tied to any view.
        AudioNative audioNative = new AudioNative(new ScanListener() {});
        // A one-buffer pool lets a single block take every buffer.
        audioNative.bufferPool = new BufferPool(1, new AudioNative.NoOpCallback());
        audioNative.start();
        // Without its reader the pool's only buffer stays resolved, and the next block starves
        audioNative.thread.interrupt();
        audioNative.thread.join();
        // 128000 bytes is twice the 64000-byte block seen in the first test, more than the one
        // buffer can take, and the writer ends starved with that buffer still resolved.
        audioNative.writeAudio(new byte[128000], 128000);
        assertTrue(audioNative.starved.get());
        assertEquals(1, audioNative.bufferPool.resolved.size());

        // Feeding the reader side by hand after starvation resets the engine first (-1), then
        // delivers the 64000-byte block, and clears the starved flag.
        AudioNative.feedBuffer(audioNative, audioNative.bufferPool.readerSide);
        assertEquals(Integer.valueOf(-1), Engine.calls.poll());
        assertEquals(Integer.valueOf(64000), Engine.calls.poll());
        assertFalse(audioNative.starved.get());
        audioNative.stop();
    }
}
