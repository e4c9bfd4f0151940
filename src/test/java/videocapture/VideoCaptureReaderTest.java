/*
 * Tests the video capture reader, which builds image readers from a symbology mask, both behind a
 * detector view and on its own. The first test wires a DMSDetectorView to an executor that holds
 * submitted resolves, feeds QR, EAN-13 and ITF frames in NV21 and planar form through the view's
 * frame listener, idles the main looper and checks the payload the view then holds. The other
 * tests check which masks the constructor refuses and the message raised when the barcode engine's
 * native library cannot load. Frames come from ReaderBarcodeTest's builder and size.
 */
package videocapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.camera.FrameData;
import app.camera.PlaneData;
import app.request.ScanRequest;
import app.resolve.ResolverExecutor;
import app.scanner.DetectionResult;
import app.scanner.ScanException;
import app.scanner.ScanTypes;
import app.scanner.ScanTypes.ImageSymbology;

import com.google.zxing.BarcodeFormat;
import com.talbemex.capture.camera.ImageFormat;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcodeTest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import perf.PerfMetric;
import perf.PerfMonitor;
import scanner.ResultCallback;
import y1.ResolveStatus;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureReaderTest {

    /**
     * Same size as the buffers ReaderBarcodeTest.nv21 returns, which are always W by H.
     */
    private static final int W = ReaderBarcodeTest.W, H = ReaderBarcodeTest.H;

    /** Takes the resolves the view submits without running them. */
    static class HeldExecutor extends AbstractExecutorService {
        /**
         * Tasks are kept in submission order and never run, so submitted resolves stay pending and
         * no worker thread starts.
         */
        final List<Runnable> held = new ArrayList<>();
        public void execute(Runnable task) { held.add(task); }
        public void shutdown() { }
        /**
         * Hands back the held list itself without clearing it.
         */
        public List<Runnable> shutdownNow() { return held; }
        /**
         * Never reports shut down, so submissions keep being accepted.
         */
        public boolean isShutdown() { return false; }
        public boolean isTerminated() { return false; }
        public boolean awaitTermination(long timeout, TimeUnit unit) { return false; }
    }

    @Implements(ReaderBarcode.class)
    public static class MissingBarcodeEngine {
        @Implementation
        protected long nativeInitialize(int resultMask) {
            throw new UnsatisfiedLinkError("no barcode engine");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** Android creates the provider before the application; Robolectric on first use. */
    @Before
    public void createProvider() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /**
     * A camera's QR, EAN-13 and ITF frames, handed to the view's frame listener, become resolves scheduled on the
     * view; with both ITF symbologies on, as DetectorFragment sets them, a 12-digit ITF is variable and a 14-digit
     * one GTIN-14.
     */
    @Test
    public void cameraFramesBecomeScheduledRequests() throws Exception {
        DMSDetectorView view = new DMSDetectorView(context, null);
        // The resolver executor wraps HeldExecutor, so resolves are queued rather than run; the
        // view's result is read after the main looper delivers it.
        view.scanner = new ResolveStatus(new ResolverExecutor(new HeldExecutor(), null, null), null);
        // Both request methods hand back the detection's image results unchanged, and onResolved
        // does nothing.
        view.detectionStateHolder = new ResultCallback() {
            public List<ScanRequest> requestsOf(DetectionResult result) { return result.getImageResults(); }
            public List<ScanRequest> resolve(DetectionResult result) { return result.getImageResults(); }
            public void onResolved(y1.DetectionResult result) { }
        };
        int flags = ImageSymbology.Image_Talbemex.flag | ImageSymbology.Image_QRCode.flag | ImageSymbology.Image_1D_EAN13.flag
                | ImageSymbology.Image_1D_ITF_GTIN_14.flag | ImageSymbology.Image_1D_ITF_Variable.flag;
        // A symbology that is already on leaves the mask as it is.
        assertEquals(flags, ImageSymbology.Image_QRCode.applyMask(flags));
        int audio = ScanTypes.AudioSymbology.Audio_Talbemex.flag;
        // An audio flag behaves the same: applying it to a mask that already has it changes
        // nothing.
        assertEquals(audio, ScanTypes.AudioSymbology.Audio_Talbemex.applyMask(audio));
        // Only the view's detectionListener is passed, so reads reach the view through it.
        view.decoder = new VideoCaptureReader(flags, ScanTypes.ScanMode.Quick, true, null, view.detectionListener, null, null);
        try {
            // Camera1 hands NV21 arrays; a reader reads one frame in three
            byte[] qr = ReaderBarcodeTest.nv21(BarcodeFormat.QR_CODE, "http://example.com/item/42", 200, 200, 220, 140);
            // an interrupt while the readers work waits for them and is kept
            Thread.currentThread().interrupt();
            view.frameListener.onFrame(new FrameData(qr, W, H, W, ImageFormat.YUV420, false));
            // Thread.interrupted reads and clears the flag, proving it was kept and leaving later
            // frames with no interrupt pending.
            assertTrue(Thread.interrupted());
            // Frames 2 and 3 bring the count to three, so the one-in-three reader sees a frame.
            for (int i = 1; i < 3; i++) view.frameListener.onFrame(new FrameData(qr, W, H, W, ImageFormat.YUV420, false));
            // Idling the main looper runs what was posted to it; cameraResult is checked only
            // afterwards.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Barcode.QRCODE.DEFAULT.v0.http://example.com/item/42", view.cameraResult.source.payload.value);

            // camera2 hands YUV_420_888 planes
            byte[] ean = ReaderBarcodeTest.nv21(BarcodeFormat.EAN_13, "4006381333931", 300, 120, 170, 180);
            // Only the first W*H bytes of the NV21 array, its luma, are copied into the Y plane;
            // the two chroma planes are quarter-size with row stride W/2 and stay zero-filled.
            PlaneData[] planes = {
                    new PlaneData(ByteBuffer.allocateDirect(W * H).put(ean, 0, W * H), 1, W),
                    new PlaneData(ByteBuffer.allocateDirect(W * H / 4), 1, W / 2),
                    new PlaneData(ByteBuffer.allocateDirect(W * H / 4), 1, W / 2)};
            for (int i = 0; i < 3; i++) view.frameListener.onFrame(new FrameData(planes, W, H, W, ImageFormat.YUV420P, false));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Barcode.EAN13.DEFAULT.v0.4006381333931", view.cameraResult.source.payload.value);

            // Each string is the expected payload after "Barcode."; the digits after the last dot
            // are what gets encoded, so 12 digits read as variable ITF and 14 as ITF_GTIN14.
            for (String code : new String[]{"ITF.DEFAULT.v0.123456789012", "ITF_GTIN14.DEFAULT.v0.15400141288763"}) {
                // 400 wide at x 120, the code ends at column 520, inside the 640-pixel row.
                byte[] itf = ReaderBarcodeTest.nv21(BarcodeFormat.ITF, code.substring(code.lastIndexOf('.') + 1), 400, 120, 120, 180);
                for (int i = 0; i < 3; i++) view.frameListener.onFrame(new FrameData(itf, W, H, W, ImageFormat.YUV420, false));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("Barcode." + code, view.cameraResult.source.payload.value);
            }
        } finally {
            // In finally, so the decoder is reset even when an assertion fails.
            view.decoder.reset(true);
        }
    }

    private void assertRefused(int flags, int message) {
        try {
            // A constructor that wrongly succeeds is reset before fail() reports it.
            new VideoCaptureReader(flags, ScanTypes.ScanMode.Quick, true, null, null, null, null).reset(true);
            fail();
        } catch (ScanException e) {
            assertEquals(context.getString(message), e.getMessage());
        }
    }

    /** No image symbology, an audio symbology, and no image watermark symbology are refused. */
    @Test
    public void refusesInvalidSymbologies() {
        // Mask 0 enables no symbology at all.
        assertRefused(0, R.string.error_dms_reader_no_valid_symbology);
        // An audio flag mixed into the image mask is refused as invalid.
        assertRefused(ImageSymbology.Image_Talbemex.flag | ScanTypes.AudioSymbology.Audio_Talbemex.flag,
                R.string.error_dms_reader_invalid_symbology);
        // QR alone, without the image watermark flag, is refused.
        assertRefused(ImageSymbology.Image_QRCode.flag, R.string.error_dms_reader_image_talbemex_required);
    }

    /** A barcode engine that cannot be loaded is a missing module. */
    @Test
    @Config(shadows = MissingBarcodeEngine.class)
    public void missingBarcodeEngine() {
        // The watermark flag is included so the mask passes the symbology checks and construction
        // reaches the barcode reader, whose shadowed nativeInitialize throws.
        assertRefused(ImageSymbology.Image_Talbemex.flag | ImageSymbology.Image_QRCode.flag,
                R.string.error_dms_reader_missing_module_barcode);
        // the readers built before the failure are never stopped; release their perf metrics
        PerfMonitor monitor = PerfMonitor.getInstance();
        // Iterates over a copy because unregister changes perfCounters; afterwards no metric stays
        // registered with the monitor.
        for (PerfMetric metric : new ArrayList<>(monitor.perfCounters)) monitor.unregister(metric);
    }
}
