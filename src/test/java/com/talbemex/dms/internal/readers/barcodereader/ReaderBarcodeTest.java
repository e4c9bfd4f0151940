/*
 * Tests a barcode reader against synthetic camera frames. ZXing encodes a code into a bit matrix,
 * nv21 paints it black on a white W by H NV21 buffer, frame wraps that buffer as a single plane,
 * and read hands the frame to readFrame and returns the filled ScanResult. Each test builds its
 * reader from a symbology flag and a ScanParams map, and stop releases whichever reader is left in
 * the field after every test.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;
import android.graphics.RectF;

import app.camera.FrameData;
import app.camera.PlaneData;
import app.detect.ScanResult;
import app.scanner.ScanException;
import app.scanner.ScanParams;
import app.scanner.ScanTypes.ImageSymbology;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.capture.camera.ImageFormat;
import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderBarcodeTest {

    /**
     * Frame size of every buffer nv21 returns, whatever size the code itself is drawn at; other
     * tests reuse these constants to wrap the same buffers.
     */
    public static final int W = 640, H = 480;

    private ReaderBarcode reader;

    /** Android creates the provider before the application; Robolectric on first use. */
    @Before
    public void createProvider() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /**
     * An NV21 frame, white with the code drawn black at (x, y).
     */
    public static byte[] nv21(BarcodeFormat format, String text, int width, int height, int x, int y) throws Exception {
        // The loops below read the size from the matrix itself rather than from width and height.
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        // NV21 is a full luma plane of W*H bytes followed by interleaved chroma at half that
        // again, so 640*480*3/2 = 460800 bytes.
        byte[] data = new byte[W * H * 3 / 2];
        // Luma 255 makes every pixel white.
        Arrays.fill(data, 0, W * H, (byte) 255);
        // Chroma 128 is the neutral middle value, so the frame carries no colour.
        Arrays.fill(data, W * H, data.length, (byte) 128);
        for (int row = 0; row < code.getHeight(); row++)
            for (int col = 0; col < code.getWidth(); col++)
                if (code.get(col, row)) data[(y + row) * W + x + col] = 0;
        return data;
    }

    private static FrameData frame(byte[] nv21) {
        PlaneData plane = new PlaneData(ByteBuffer.allocateDirect(nv21.length).put(nv21), 1, W);
        // The whole NV21 array, chroma included, travels in this one plane.
        return new FrameData(new PlaneData[]{plane}, W, H, W, ImageFormat.YUV420, false);
    }

    private static ScanParams params(String key, String value) {
        ScanParams params = new ScanParams();
        // Both maps start empty so lookups find nothing rather than fail; with a null key the
        // reader runs on its defaults, as the unrestricted ITF read below shows.
        params.stringValues = new HashMap<>();
        params.byteValues = new HashMap<>();
        if (key != null) params.stringValues.put(key, value);
        return params;
    }

    private ScanResult read(FrameData frame) {
        ScanResult result = new ScanResult();
        // readFrame fills the given result instead of returning one; results stays null when
        // nothing is read.
        reader.readFrame(result, frame, 0, true);
        return result;
    }

    @After
    public void stop() {
        // Guarded because a test can end before assigning any reader, as when the first
        // constructor call throws.
        if (reader != null) reader.stop();
    }

    /** ITF_BarcodeMinLength must be even, 8 to 24; shorter ITF codes are not reported. */
    @Test
    public void itfMinimumLength() throws Exception {
        try {
            // 9 is odd, so construction is refused.
            new ReaderBarcode(ImageSymbology.Image_1D_ITF_Variable.flag, params("ITF_BarcodeMinLength", "9"), true);
            fail();
        } catch (ScanException e) {
            assertTrue(e.getMessage().contains("ITF_BarcodeMinLength"));
        }
        // A 10-digit ITF, two digits short of the minimum of 12 set next.
        byte[] itf = nv21(BarcodeFormat.ITF, "1234567890", 360, 120, 140, 180);
        reader = new ReaderBarcode(ImageSymbology.Image_1D_ITF_Variable.flag, params("ITF_BarcodeMinLength", "12"), true);
        assertNull(read(frame(itf)).results);
        // Stopped here because the @After hook only stops the reader last held in the field.
        reader.stop();
        reader = new ReaderBarcode(ImageSymbology.Image_1D_ITF_Variable.flag, params(null, null), true);
        assertEquals("Barcode.ITF.DEFAULT.v0.1234567890", read(frame(itf)).results.get(0).payload.value);
    }

    /** Only the crop region is read, and the read region comes back in frame coordinates. */
    @Test
    public void readsWithinCropRegion() throws Exception {
        reader = new ReaderBarcode(ImageSymbology.Image_QRCode.flag, params(null, null), true);
        // The crop is in fractions of the frame: in 640 by 480 this covers x 320 to 640 and y 120
        // to 480.
        reader.cropRect = new RectF(0.5f, 0.25f, 1f, 1f);
        // LEFT spans x 40 to 240, wholly left of x 320, so nothing is read.
        assertNull(read(frame(nv21(BarcodeFormat.QR_CODE, "LEFT", 200, 200, 40, 200))).results);

        ScanResult result = read(frame(nv21(BarcodeFormat.QR_CODE, "RIGHT", 200, 200, 400, 200)));
        assertEquals("Barcode.QRCODE.DEFAULT.v0.RIGHT", result.results.get(0).payload.value);
        List<Point> region = (List<Point>) ((HashMap) result.callbacks.get(result.results.get(0)).get(0).value).get("ReadRegion");
        for (Point point : region) {
            // Every corner lies inside RIGHT's drawn square at x 400 to 600; coordinates relative
            // to the crop would put x near 80 to 280 and fail this.
            assertTrue(point.toString(), point.x >= 400 && point.x < 600 && point.y >= 200 && point.y < 400);
        }
    }
}
