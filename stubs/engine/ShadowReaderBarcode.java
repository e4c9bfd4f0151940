package engine;

import app.scanner.ScanTypes.ImageSymbology;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native barcode engine, which can't be had: it decodes with ZXing
 * (com.google.zxing:core) and answers in the engine's JSON, {"barcodes": [{"text", "symbology",
 * "points" (in the crop), "distance" (squared, from the crop's centre)}], "perfdata": [...],
 * "frame"}, or null when nothing is read. It reads the luma of YUV frames. Robolectric binds
 * ReaderBarcode's native methods to it (robolectric.properties: instrumentedPackages and
 * shadows).
 */
@Implements(ReaderBarcode.class)
public class ShadowReaderBarcode {

    private static final Object[][] FORMATS = {
            {ImageSymbology.Image_1D_UPCA, BarcodeFormat.UPC_A},
            {ImageSymbology.Image_1D_UPCE, BarcodeFormat.UPC_E},
            {ImageSymbology.Image_1D_EAN13, BarcodeFormat.EAN_13},
            {ImageSymbology.Image_1D_EAN8, BarcodeFormat.EAN_8},
            {ImageSymbology.Image_1D_Code39, BarcodeFormat.CODE_39},
            {ImageSymbology.Image_1D_Code128, BarcodeFormat.CODE_128},
            {ImageSymbology.Image_1D_DataBar, BarcodeFormat.RSS_14},
            {ImageSymbology.Image_1D_DataBar_Expanded, BarcodeFormat.RSS_EXPANDED},
            {ImageSymbology.Image_QRCode, BarcodeFormat.QR_CODE},
            {ImageSymbology.Image_1D_ITF_GTIN_14, BarcodeFormat.ITF},
            {ImageSymbology.Image_1D_ITF_Variable, BarcodeFormat.ITF},
            {ImageSymbology.Image_PDF417, BarcodeFormat.PDF_417},
    };

    private int mask;
    private boolean readInverted;
    private int minLength;
    private int frame;

    @Implementation
    protected long nativeInitialize(int resultMask) {
        mask = resultMask;
        return 1L;
    }

    @Implementation
    protected void nativeUninitialize(long handle) {
    }

    @Implementation
    protected void nativeSetOptions(long handle, boolean readInverted, int distanceMode, int minLength) {
        this.readInverted = readInverted;
        this.minLength = minLength;
    }

    @Implementation
    protected String nativeReadImageSP(long handle, Object data, int width, int height, int stride, int left,
            int top, int roiWidth, int roiHeight, int type, boolean inverted, int rotation) {
        return read((ByteBuffer) data, width, height, stride, 1, left, top, roiWidth, roiHeight, type, inverted);
    }

    @Implementation
    protected String nativeReadImageP(long handle, Object y, Object u, Object v, int width, int height,
            int yRowStride, int yPixStride, int uvRowStride, int uvPixStride, int left, int top,
            int roiWidth, int roiHeight, int type, boolean inverted, int rotation) {
        return read((ByteBuffer) y, width, height, yRowStride, yPixStride, left, top, roiWidth, roiHeight, type,
                inverted);
    }

    private String read(ByteBuffer y, int width, int height, int rowStride, int pixStride, int left, int top,
            int roiWidth, int roiHeight, int type, boolean inverted) {
        frame++;
        // only the YUV formats (codes 0 and 2) carry a luma plane
        if (type != 0 && type != 2) return null;
        long start = System.currentTimeMillis();
        byte[] luma = new byte[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                luma[row * width + col] = y.get(row * rowStride + col * pixStride);

        List<BarcodeFormat> formats = new ArrayList<>();
        for (Object[] format : FORMATS)
            if ((mask & ((ImageSymbology) format[0]).flag) != 0) formats.add((BarcodeFormat) format[1]);
        boolean gtin = (mask & ImageSymbology.Image_1D_ITF_GTIN_14.flag) != 0;
        boolean variable = (mask & ImageSymbology.Image_1D_ITF_Variable.flag) != 0;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // ITF lengths below the lowest allowed one are refused, longer ones are read
        hints.put(DecodeHintType.ALLOWED_LENGTHS, variable ? new int[]{minLength} : new int[]{14});
        if (readInverted && inverted) hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);

        Result[] results;
        try {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(luma, width, height, left, top, roiWidth, roiHeight, false);
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return null;
        }

        try {
            JSONArray barcodes = new JSONArray();
            for (Result result : results) {
                ImageSymbology symbology = null;
                for (Object[] format : FORMATS)
                    if (format[1] == result.getBarcodeFormat() && symbology == null) symbology = (ImageSymbology) format[0];
                if (result.getBarcodeFormat() == BarcodeFormat.ITF) {
                    boolean fourteen = result.getText().length() == 14;
                    if (gtin && (fourteen || !variable)) symbology = ImageSymbology.Image_1D_ITF_GTIN_14;
                    else if (variable) symbology = ImageSymbology.Image_1D_ITF_Variable;
                    if (!fourteen && !variable) continue;
                }
                JSONArray points = new JSONArray();
                float x = 0, yc = 0;
                int count = 0;
                for (ResultPoint point : result.getResultPoints()) {
                    if (point == null) continue;
                    points.put(new JSONArray().put((int) point.getX()).put((int) point.getY()));
                    x += point.getX();
                    yc += point.getY();
                    count++;
                }
                long dx = count == 0 ? 0 : (long) (x / count - roiWidth / 2f);
                long dy = count == 0 ? 0 : (long) (yc / count - roiHeight / 2f);
                barcodes.put(new JSONObject()
                        .put("text", result.getText())
                        .put("symbology", symbology.name())
                        .put("points", points)
                        .put("distance", dx * dx + dy * dy));
            }
            JSONArray perf = new JSONArray().put(new JSONObject()
                    .put("operation", 1)
                    .put("time", System.currentTimeMillis() - start)
                    .put("success", barcodes.length() > 0 ? 1 : 0));
            return new JSONObject().put("barcodes", barcodes).put("perfdata", perf).put("frame", frame).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
