/*
 * Tests the detector screen under Robolectric: a KeywordCacheLoader on a DetectorFragment caches
 * frames by payload, a resolved result becomes a list row with a square thumbnail and launches
 * WebViewActivity, a refused licence reaches the fragment's error dialog, the item adapter keeps a
 * bounded list changed only on the main thread, and the frame cache reuses pooled frames up to its
 * capacity. Fake frames are NV21-sized buffers filled with one byte value, so a frame's origin
 * shows in its first byte.
 */
package app.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.Surface;

import androidx.fragment.app.FragmentActivity;

import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dlsp.R;
import com.talbemex.dlsp.WebViewActivity;
import com.talbemex.dms.internal.License;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.camera.PlaneData;
import app.detector.ErrorListener;
import app.request.ScanRequest;
import app.scanner.DetectionResult;
import app.scanner.ImageFrame;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import videocapture.PixelFormat2;
import y1.Payoff;

@RunWith(RobolectricTestRunner.class)
public class DetectorScreenTest {

    private FragmentActivity activity;

    @Before
    public void createProvider() {
        // the provider that keeps the application Context, as the app's start creates it
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /**
     * Adds the fragment with commitNow so its view exists on return; the activity is kept for
     * later assertions on started intents, window and finishing.
     */
    private DetectorFragment start() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DetectorFragment fragment = new DetectorFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Clears the shared camera instance so a fake installed by a test does not carry into the next
     * one.
     */
    @After
    public void releaseCamera() {
        CameraWrapperBase.instance = null;
    }

    /**
     * Runs everything posted to the main looper, where UI work and error reports are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Size is width*height luma bytes plus half that for chroma, e.g. 64x48 gives 3072 + 1536 =
     * 4608 bytes, every one set to value.
     */
    private static ImageFrame frame(int width, int height, byte value) {
        ByteBuffer nv21 = ByteBuffer.allocate(width * height * 3 / 2);
        for (int i = 0; i < nv21.capacity(); i++) {
            nv21.put(i, value);
        }
        return new ImageFrame(new PlaneData[]{new PlaneData(nv21, 1, width)}, width, height, PixelFormat2.YUV420);
    }

    /**
     * Both the text results and the image results are the one request, tied to the given frame.
     */
    private static DetectionResult frameResult(final ScanRequest request, final ImageFrame frame) {
        return new DetectionResult() {
            @Override
            public List<ScanRequest> getResults() {
                return List.of(request);
            }

            @Override
            public ImageFrame getFrame() {
                return frame;
            }

            @Override
            public List<ScanRequest> getImageResults() {
                return List.of(request);
            }
        };
    }

    private static y1.DetectionResult resolved(ScanRequest request) {
        return new y1.DetectionResult(request, "Title", "Subtitle", "https://img.example/1.png",
                "https://content.example/1", "https://img.example/2.png", false);
    }

    /**
     * The first request's frame is cached by the loader, then its resolution has to survive a
     * second frame arriving while the thumbnail is made; the test waits for the web view launch
     * and checks the row, the thumbnail crop and the intent extras.
     */
    @Test
    public void resolvedResultForACachedFrameBecomesARowThatOpensTheWebView() throws Exception {
        DetectorFragment fragment = start();
        final KeywordCacheLoader loader = new KeywordCacheLoader(fragment);
        ScanRequest request = new ScanRequest("Barcode.QRCODE.DEFAULT.v0.hello");
        // resolve hands back the request list and, as a side effect, stores the frame in the
        // result cache under the payload value.
        assertEquals(List.of(request), loader.resolve(frameResult(request, frame(64, 48, (byte) 80))));
        ImageFrame cached = fragment.resultCache.resultsByKey.get(request.payload.value);
        // a camera sensor turned a quarter, a display held upside down, and the next camera frame
        // arriving while the thumbnail is made
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        CameraWrapperBase.instance = new CameraWrapperBase() {
            @Override
            public int getDisplayOrientation() {
                // Resolving another frame from inside getDisplayOrientation imitates a frame
                // arriving mid-thumbnail; the check on value 80 below shows the first cached frame
                // is not overwritten.
                loader.resolve(frameResult(new ScanRequest("Barcode.QRCODE.DEFAULT.v0.next"), frame(64, 48, (byte) 7)));
                return 90;
            }
        };

        y1.DetectionResult result = resolved(request);
        loader.onResolved(result);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round,
        // until an activity start is seen.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle();
        }

        DISItem item = fragment.getAdapter().items.get(0);
        assertSame(result, item.result);
        // The thumbnail is a 128-pixel square.
        assertEquals(128, item.thumbnail.getWidth());
        assertEquals(128, item.thumbnail.getHeight());
        // The cached frame still holds 80, not the 7 of the frame resolved during thumbnailing.
        assertEquals(80, cached.planes[0].buffer.get(0));
        // the square is cut from the middle of the upright 48x64 frame
        assertEquals(8, shadowOf(shadowOf(item.thumbnail).getCreatedFromBitmap()).getCreatedFromY());
        Payoff payoff = result.payoffs.get(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // Each payoff field goes to the web view as a string extra under its own key, and the
        // payload extra is the request's string form.
        assertEquals(payoff.title, started.getStringExtra("title"));
        assertEquals(payoff.subtitle, started.getStringExtra("subTitle"));
        assertEquals(payoff.content, started.getStringExtra("content"));
        assertEquals(payoff.image, started.getStringExtra("thumbnailUrl"));
        assertEquals(payoff.type.toString(), started.getStringExtra("category"));
        assertEquals(request.toString(), started.getStringExtra("payload"));
        // The activity hosting the detector finishes once the web view is launched.
        assertTrue(activity.isFinishing());
    }

    /**
     * A licence that does not validate is reported once as Invalid_License_Key, shown in an alert
     * dialog with the invalid-key text, and leaves the view without decoder or scanner and not
     * initialized.
     */
    @Test
    public void licenceIsRefusedAndReportedAsInvalidKeyInADialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DetectorFragment fragment = start();
        DMSDetectorView view = fragment.detectorView;
        // Keeps the fragment's own listener, which shows the dialog, and wraps it so each type is
        // recorded and then passed on unchanged.
        final ErrorListener dialog = view.previewController.listener;
        final List<DMSDetectorView.DetectorError> reported = new ArrayList<>();
        view.previewController.listener = (type, message) -> {
            reported.add(type);
            dialog.showError(type, message);
        };
        // Error reports reach the listener through main-looper posts, so the looper is drained
        // before checking.
        idle();

        assertEquals(List.of(DMSDetectorView.DetectorError.Invalid_License_Key), reported);
        assertEquals(activity.getString(R.string.error_dms_invalid_key),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotEquals(License.a_2.Valid, view.license.status);
        assertNull(view.decoder);
        assertNull(view.scanner);
        assertFalse(view.initialized);
    }

    /**
     * Sixteen items go through the addItem suspend function; the adapter must keep only the newest
     * fifteen, and every change must run on the main thread.
     */
    @Test
    public void listKeepsTheFifteenLatestItems() throws Exception {
        final ItemAdapter adapter = new ItemAdapter(CoroutineScopeKt.MainScope(), url -> { });
        final List<Thread> writers = new ArrayList<>();
        // Replaces the adapter's list with one that records the thread of each add call.
        adapter.items = new ArrayList<DISItem>() {
            @Override
            public boolean add(DISItem item) {
                writers.add(Thread.currentThread());
                return super.add(item);
            }
        };
        List<DISItem> added = new ArrayList<>();
        // Payloads differ by the loop index, so all sixteen items are distinct.
        for (int i = 0; i < 16; i++) {
            final DISItem item = new DISItem(resolved(new ScanRequest("Barcode.EAN8.DEFAULT.v0.9638507" + i)), null);
            added.add(item);
            // runBlocking waits for each addItem to finish before the next starts, so items arrive
            // in order.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> AddItemContinuationKt.addItem(adapter, item, continuation));
        }
        // Sixteen added with fifteen kept: items 1 to 15 remain and item 0, the oldest, was
        // dropped.
        assertEquals(added.subList(1, 16), adapter.items);
        // the list is changed on the main thread, where the adapter reads it
        assertEquals(Collections.nCopies(16, Looper.getMainLooper().getThread()), writers);
    }

    /**
     * A frame already in the cache's pool is reused for the next request, taking the new frame's
     * bytes and leaving the pool, and the key map never grows past the cache's capacity.
     */
    @Test
    public void frameCacheReusesAPooledFrameAndStopsAtItsCapacity() {
        // The fragment is never attached; only its result cache is used.
        DetectorFragment fragment = new DetectorFragment();
        KeywordCacheLoader loader = new KeywordCacheLoader(fragment);
        ImageFrame pooled = frame(64, 48, (byte) 0);
        // Seeds the pool with one free frame of the same 64x48 size as the frames resolved below.
        fragment.resultCache.results.add(pooled);

        ScanRequest request = new ScanRequest("Barcode.QRCODE.DEFAULT.v0.first");
        loader.resolve(frameResult(request, frame(64, 48, (byte) 7)));
        assertSame(pooled, fragment.resultCache.resultsByKey.get(request.payload.value));
        assertTrue(fragment.resultCache.results.isEmpty());
        // The pooled object is what got stored, and it now holds the incoming value 7, so the
        // incoming bytes were copied into it.
        assertEquals(7, pooled.planes[0].buffer.get(0));

        // Eleven distinct keys are offered in all; the map ends holding exactly capacity entries.
        for (int i = 0; i < 10; i++) {
            loader.resolve(frameResult(new ScanRequest("Barcode.QRCODE.DEFAULT.v0." + i), frame(64, 48, (byte) 1)));
        }
        assertEquals(fragment.resultCache.capacity, fragment.resultCache.resultsByKey.size());
    }
}
