/*
 * Tests an image watermark reader. One test reads an all-zero three-plane frame, then passes a
 * hand-built native result to reportResults and checks the request and its metadata against that
 * frame's geometry. Another checks how string options set readMode and distanceReadEnabled, and
 * the last swaps the native init for a throwing shadow to check the error a VideoCaptureReader
 * raises.
 */
package com.talbemex.dms.internal.readers.imagereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Point;

import app.camera.FrameData;
import app.camera.PlaneData;
import app.detect.ScanResult;
import app.scanner.ScanException;
import app.scanner.ScanParams;
import app.scanner.ScanTypes;
import app.scanner.ScanTypes.ImageSymbology;

import com.talbemex.capture.camera.ImageFormat;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.NativeTalbemexResult;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import payload.PayloadScanRequest;
import videocapture.VideoCaptureReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderTalbemexTest {

    @Implements(ReaderTalbemex.class)
    public static class MissingWatermarkEngine {
        @Implementation
        protected static void nativeInit() {
            throw new UnsatisfiedLinkError("no watermark engine");
        }
    }

    /**
     * The Robolectric application, used only to resolve the expected error strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Android creates the provider before the application; Robolectric on first use. */
    @Before
    public void createProvider() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    private static ScanParams params(String... keyValues) {
        ScanParams params = new ScanParams();
        params.stringValues = new HashMap<>();
        params.byteValues = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) params.stringValues.put(keyValues[i], keyValues[i + 1]);
        return params;
    }

    /** A frame goes to the engine; its reads become requests with their region in that frame. */
    @Test
    public void readsBecomeRequestsWithRegion() throws Exception {
        ReaderTalbemex reader = new ReaderTalbemex(ImageSymbology.Image_Talbemex.flag, null, true);
        try {
            // A YUV420P frame: a 640 by 480 luma plane and two quarter-size chroma planes with row
            // stride 320; direct buffers start zero-filled, so the image is blank.
            PlaneData[] planes = {
                    new PlaneData(ByteBuffer.allocateDirect(640 * 480), 1, 640),
                    new PlaneData(ByteBuffer.allocateDirect(640 * 480 / 4), 1, 320),
                    new PlaneData(ByteBuffer.allocateDirect(640 * 480 / 4), 1, 320)};
            ScanResult result = new ScanResult();
            // The frame is read before reporting; the distance asserted below is measured from
            // this frame's centre, (320, 240).
            reader.readFrame(result, new FrameData(planes, 640, 480, 640, ImageFormat.YUV420P, false), 0, true);

            NativeTalbemexResult read = new NativeTalbemexResult();
            read.mPayloadPath = "Talbemex.GTIN.v7.00A1";
            read.mIsPrivate = 1;
            read.mCoarseScale = 1;
            read.mFineScale = 1f;
            read.mRotation = 90f;
            read.mFineLocationX = 330;
            read.mFineLocationY = 240;
            // reportResults turns the native result into a request on the same ScanResult the
            // frame was read into.
            reader.reportResults(new NativeTalbemexResult[]{read}, result);

            PayloadScanRequest request = (PayloadScanRequest) result.results.get(0);
            assertEquals("Talbemex.GTIN.v7.00A1", request.payload.value);
            assertTrue(request.isPrivate);
            HashMap metadata = (HashMap) result.callbacks.get(request).get(0).value;
            // The fine location (330, 240) is 10 pixels right of the centre, so 10*10 + 0*0 = 100.
            assertEquals(100, metadata.get("DistanceFromCenterSquared"));
            // A 128-pixel square centred on (330, 240), from 266 to 394 and 176 to 304, listed
            // clockwise from the top-right corner; a square turned 90 degrees covers the same
            // pixels, so the rotation shows only in which corner comes first.
            assertEquals(Arrays.asList(new Point(394, 176), new Point(394, 304), new Point(266, 304), new Point(266, 176)),
                    metadata.get("ReadRegion"));
        } finally {
            reader.stop();
        }
    }

    /** OptionEntry8 picks read modes 1 to 3 and refuses others; sparkles forces mode 1 without distance reading. */
    @Test
    public void readModeOptions() throws Exception {
        // Stopped at once: only the parsed fields are checked, and they stay readable after stop.
        ReaderTalbemex reader = new ReaderTalbemex(ImageSymbology.Image_Talbemex.flag, params("OptionEntry8", "OptionValue3"), true);
        reader.stop();
        assertEquals(3, reader.readMode);
        assertTrue(reader.distanceReadEnabled);

        // OptionEntry11 set to 1 wins over OptionEntry8, dropping the mode from the requested 3 to
        // 1 and turning distance reading off.
        reader = new ReaderTalbemex(ImageSymbology.Image_Talbemex.flag, params("OptionEntry8", "OptionValue3", "OptionEntry11", "1"), true);
        reader.stop();
        assertEquals(1, reader.readMode);
        assertEquals(false, reader.distanceReadEnabled);

        try {
            // Value 4 is outside 1 to 3, so the constructor throws and no reader is left to stop.
            new ReaderTalbemex(ImageSymbology.Image_Talbemex.flag, params("OptionEntry8", "OptionValue4"), true);
            fail();
        } catch (ScanException e) {
            // Compared with the resource string, so the check holds whatever text the string
            // resource has.
            assertEquals(context.getString(R.string.error_dms_reader_invalid_parameter), e.getMessage());
        }
    }

    /** A watermark engine that cannot be loaded is a missing module. */
    @Test
    @Config(shadows = MissingWatermarkEngine.class)
    public void missingWatermarkEngine() {
        try {
            // The image reader is built inside the VideoCaptureReader constructor, and the
            // shadow's UnsatisfiedLinkError must come out as a ScanException carrying the
            // missing-module message.
            new VideoCaptureReader(ImageSymbology.Image_Talbemex.flag, ScanTypes.ScanMode.Quick, true, null, null, null, null);
            fail();
        } catch (ScanException e) {
            assertEquals(context.getString(R.string.error_dms_reader_missing_module_watermark), e.getMessage());
        }
    }
}
