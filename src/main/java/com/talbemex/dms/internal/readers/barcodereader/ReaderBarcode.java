/*
 * Decodes barcodes in camera frames through a native reader and turns each read into a scan
 * request. The constructor validates the inverted-read interval, inverted flag, read distance and
 * ITF minimum length, starts the base worker, then creates and configures the native handle.
 * readFrame crops to a scaled region and calls nativeReadImageSP or nativeReadImageP depending on
 * format. It then parses the JSON reply, builds a typed payload per barcode, maps corners back to
 * full-frame coordinates, drops repeat reads of one code in overlapping regions, and adds the rest
 * to the result. The map shared by readFrame is reused across barcodes and frames, so each result
 * gets a clone.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import barcode.BarcodeResult;
import barcode.PerfEntry;
import app.camera.FrameData;
import app.camera.PlaneData;
import camera.Region;
import app.detect.ScanResult;
import json.JsonFields;
import app.callback.ResultListener;
import option.DistanceMode;
import perf.PerfEvent;
import perf.PerfMonitor;
import region.RegionTracker;
import app.request.ScanRequest;
import app.scanner.ScanException;
import app.scanner.ScanParams;
import api.Component;
import app.scanner.ScanTypes;
import tracking.Tracker;
import util.StringUtil;

import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.capture.camera.ImageFormat;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderBarcode extends BaseNativeReader {

    /**
     * Inclusive bounds for ITF_BarcodeMinLength, which must also be even.
     */
    private static final int LABEL_MIN_LENGTH = 8;
    private static final int LABEL_MAX_LENGTH = 24;

    public static final ScanTypes.ImageSymbology[] SUPPORTED_TYPES = {
            ScanTypes.ImageSymbology.Image_1D_UPCA,
            ScanTypes.ImageSymbology.Image_1D_UPCE,
            ScanTypes.ImageSymbology.Image_1D_EAN13,
            ScanTypes.ImageSymbology.Image_1D_EAN8,
            ScanTypes.ImageSymbology.Image_1D_Code39,
            ScanTypes.ImageSymbology.Image_1D_Code128,
            ScanTypes.ImageSymbology.Image_1D_DataBar,
            ScanTypes.ImageSymbology.Image_1D_DataBar_Expanded,
            ScanTypes.ImageSymbology.Image_QRCode,
            ScanTypes.ImageSymbology.Image_1D_ITF_GTIN_14,
            ScanTypes.ImageSymbology.Image_1D_ITF_Variable,
            ScanTypes.ImageSymbology.Image_PDF417};

    /**
     * Holds the regions reported within the current frame only; readFrame clears it after each
     * batch of barcodes.
     */
    public final RegionTracker regionTracker;

    public final int minLength;
    public boolean invertedRead = true;
    /**
     * Top-left corner of the scanned crop inside the full frame; readFrame adds it to every
     * returned corner point.
     */
    public int offsetX, offsetY;
    public int imageWidth, imageHeight;
    // distanceMode: 1 = near, 2 = far, 3 = full range
    public int invertedInterval = 0, distanceMode = 1;
    public int frameCounter = 0;

    public final native long nativeInitialize(int resultMask);

    public final native void nativeUninitialize(long handle);

    public final native void nativeSetOptions(long handle, boolean readInverted, int distanceMode, int minLength);

    /**
     * Both read calls return a JSON string or null; readFrame treats null as no read.
     */
    public final native String nativeReadImageSP(long handle, Object data1, int width1, int height1, int stride, int imgLeft, int imgTop, int imgWidth, int imgHeight, int type, boolean readInverted, int rotation);

    public final native String nativeReadImageP(long handle, Object data1, Object data2, Object data3, int width1, int height1, int stride1, int stride2, int stride3, int stride4, int off1, int off2, int width2, int height2, int type, boolean readInverted, int rotation);

    @Override
    public void readFrame(ScanResult result, FrameData frame, int rotation, boolean rotationChanged) {
        if (!orientationRead) {
            // read the display orientation once
            CameraWrapperBase camera = CameraWrapperBase.instance;
            if (camera != null) {
                displayOrientation = camera.getDisplayOrientation();
            }
            orientationRead = true;
        }

        ((HashMap) map.value).clear();

        if (frame.format == ImageFormat.SENSOR_RAW) {
            // never do anything with sensor raw data
            return;
        }

        // A rotation change forces a read even when shouldProcess returns false.
        if (!shouldProcess() && !rotationChanged) return;

        // This reader's bits are ORed into frameIndex before reading, so they are set even when
        // nothing decodes.
        result.frameIndex |= resultMask;

        PerfEvent readSample = new PerfEvent(frameCount, 3);

        imageWidth = frame.width;
        imageHeight = frame.height;
        {
            offsetX = getScaledLeft(imageWidth);
            offsetY = getScaledTop(imageHeight);
            // round the top offset up to an even value
            offsetY += (offsetY % 2);
        }

        // When frame.data is not a PlaneData array, str stays null, so nothing is reported but
        // both timings are still recorded.
        String str = null;
        if (frame.data instanceof PlaneData[]) {
            PlaneData[] data = ((PlaneData[]) frame.data);
            // Formats other than YUV420P pass plane 0 only; YUV420P passes all three planes with
            // their row and pixel strides. shouldReadFrame() advances its counter in either call,
            // so it counts read attempts, not camera frames.
            if (frame.format != ImageFormat.YUV420P) {
                int planeSelect = 0;
                str = nativeReadImageSP(nativeHandle,
                        data[planeSelect].buffer,
                        frame.width,
                        frame.height,
                        frame.stride,
                        offsetX,
                        offsetY,
                        getScaledWidth(frame.width),
                        getScaledHeight(frame.height),
                        mapImageType(frame.format),
                        shouldReadFrame(),
                        rotation);
            } else {
                str = nativeReadImageP(nativeHandle,
                        data[0].buffer,
                        data[1].buffer,
                        data[2].buffer,
                        frame.width, /* width */
                        frame.height, /* height */
                        data[0].rowStride, /* rowLen */
                        data[0].pixelStride, /* pixStride */
                        data[1].rowStride, /* rowLenUV */
                        data[1].pixelStride, /* pixStride */
                        offsetX, /* vertLeft */
                        offsetY, /* vertTop */
                        getScaledWidth(frame.width), /* rowWidth */
                        getScaledHeight(frame.height), /* vertHeight */
                        mapImageType(frame.format), /* format required by native */
                        shouldReadFrame(), /* readInverted */
                        rotation); /* rotation */
            }
        } else {
            Log.e("ReaderBarcode", "Invalid image format in barcode reader");
        }

        // record returns a mean, which is exposed as Elapsed_Barcode only when debugInfoEnabled is
        // set.
        long mean = readSession.record(readSample);
        if (debugInfoEnabled)
            ((HashMap) map.value).put("Elapsed_Barcode", mean);

        PerfEvent resultEvent = new PerfEvent(0L, 1);
        if (str != null) {
            ArrayList<BarcodeResult> barcodes = new ArrayList<>();
            ArrayList<PerfEntry> perfData = new ArrayList<>();
            boolean success = false;

            try {
                // The reply must hold barcodes and perfdata arrays and an int frame; if any is
                // missing, success stays false and every barcode in the reply is dropped,
                // including those already parsed.
                JSONObject jObject = new JSONObject(str);

                JSONArray jarray_barcodes = jObject.getJSONArray("barcodes");
                JSONArray jarray_perfdata = jObject.getJSONArray("perfdata");

                for (int i = 0; i < jarray_barcodes.length(); i++) {
                    JSONObject b_obj = jarray_barcodes.getJSONObject(i);
                    BarcodeResult br = BarcodeResult.fromJson(b_obj);
                    // Entries that BarcodeResult.fromJson returns as null are skipped without
                    // failing the frame.
                    if (br != null)
                        barcodes.add(br);
                }

                for (int i = 0; i < jarray_perfdata.length(); i++) {
                    PerfEntry pfEntry = new PerfEntry();
                    JSONObject p_obj = jarray_perfdata.getJSONObject(i);

                    boolean pfSuccess;
                    // An entry is kept only when operation, time and success all read as ints; a
                    // bad entry is logged and skipped without failing the reply.
                    try {
                        p_obj.getInt("operation");
                        p_obj.getInt("time");
                        p_obj.getInt("success");
                        pfSuccess = true;
                    } catch (JSONException ignored) {
                        ignored.printStackTrace();
                        pfSuccess = false;
                    }
                    if (pfSuccess)
                        perfData.add(pfEntry);
                }
                jObject.getInt("frame");
                success = true;
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }

            if (success) {
                if (barcodes.size() != 0) {

                    for (BarcodeResult barcode : barcodes) {
                        // An empty point list is treated the same as no region.
                        Region rect = (barcode.region == null || barcode.region.points.size() == 0) ? null : barcode.region;
                        String rawText = barcode.text;
                        String thecode;

                        // parse the raw text into its usable form as best we can
                        Uri tempURL;
                        Uri url;

                        // url becomes the parsed text when it has a scheme and no line breaks, the
                        // raw text when that matches Patterns.WEB_URL, or null otherwise.
                        tempURL = Uri.parse(JsonFields.toUriString(rawText));

                        if ((url = tempURL).getScheme() != null && !rawText.contains("\n") && !rawText.contains("\r")) {
                            if (tempURL.getScheme().contains("http")) {
                                url = Uri.parse(JsonFields.toUriString(rawText));
                            }
                        } else if (Patterns.WEB_URL.matcher(rawText).matches()) {
                            url = Uri.parse(rawText);
                        } else url = null;

                        // Only QR codes use the URL form; every other kind keeps barcode.text
                        // unchanged.
                        if (barcode.kind == ScanTypes.ImageSymbology.Image_QRCode) {
                            // QR codes may hold URLs
                            if (url != null)
                                thecode = url.toString();
                            else thecode = rawText;
                        } else thecode = barcode.text;

                        // The payload is a fixed Barcode.<type>.DEFAULT.v0. prefix plus the code,
                        // so an EAN8 reading 12345670 becomes Barcode.EAN8.DEFAULT.v0.12345670;
                        // undefined kinds and symbologies without a case get the OTHER prefix.
                        String payloadString;
                        // Undefined must be tested first, because casting an UndefinedSymbology
                        // value to ImageSymbology in the switch would throw ClassCastException.
                        if (barcode.kind == ScanTypes.UndefinedSymbology.Undefined)
                            payloadString = StringUtil.concat("Barcode.OTHER.DEFAULT.v0.", thecode);
                        else {
                            switch ((ScanTypes.ImageSymbology) barcode.kind) {
                                case Image_1D_UPCA:
                                    payloadString = StringUtil.concat("Barcode.UPCA.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_UPCE:
                                    payloadString = StringUtil.concat("Barcode.UPCE.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_EAN13:
                                    payloadString = StringUtil.concat("Barcode.EAN13.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_EAN8:
                                    payloadString = StringUtil.concat("Barcode.EAN8.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_Code39:
                                    payloadString = StringUtil.concat("Barcode.CODE39.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_Code128:
                                    payloadString = StringUtil.concat("Barcode.CODE128.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_DataBar:
                                    payloadString = StringUtil.concat("Barcode.DATABAR_OMNIDIRECTIONAL.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_DataBar_Expanded:
                                    payloadString = StringUtil.concat("Barcode.DATABAR_EXPANDED.DEFAULT.v0.", thecode);
                                    break;
                                case Image_QRCode:
                                    payloadString = StringUtil.concat("Barcode.QRCODE.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_ITF_GTIN_14:
                                    payloadString = StringUtil.concat("Barcode.ITF_GTIN14.DEFAULT.v0.", thecode);
                                    break;
                                case Image_1D_ITF_Variable:
                                    payloadString = StringUtil.concat("Barcode.ITF.DEFAULT.v0.", thecode);
                                    break;
                                case Image_PDF417:
                                    payloadString = StringUtil.concat("Barcode.PDF417.DEFAULT.v0.", thecode);
                                    break;
                                default:
                                    payloadString = StringUtil.concat("Barcode.OTHER.DEFAULT.v0.", thecode);
                                    break;
                            }
                        }
                        // Decode_Barcode and DistanceFromCenterSquared overwrite the previous
                        // barcode's values in the shared map.
                        ScanRequest request = new ScanRequest(payloadString);
                        ((HashMap) map.value).put("Decode_Barcode", request.payload.value);
                        ((HashMap) map.value).put("DistanceFromCenterSquared", barcode.distance);
                        if (rect != null) {
                            List<Point> rectPoints = rect.points;
                            // Points are shifted in place from crop to full-frame coordinates:
                            // with offsetX 160 and offsetY 120, a corner at (10, 20) becomes (170,
                            // 140).
                            if (offsetX != 0 || offsetY != 0) {
                                for (Point point : rectPoints) {
                                    point.offset(offsetX, offsetY);
                                }
                            }
                            // ReadRegion is kept only when hasPointInBounds accepts the shifted
                            // points for the frame size, and is removed otherwise so an earlier
                            // barcode's region is not carried over.
                            if (hasPointInBounds(imageWidth, imageHeight, rectPoints))
                                ((HashMap) map.value).put("ReadRegion", rectPoints);
                            else
                                ((HashMap) map.value).remove("ReadRegion");
                        } else ((HashMap) map.value).remove("ReadRegion");
                        // Each result gets its own clone because the shared map is overwritten for
                        // the next barcode and cleared on the next frame; HashMap.clone is
                        // shallow, so the point list itself is still shared.
                        ResultListener copy = new ResultListener(6);
                        copy.value = ((HashMap) map.value).clone();

                        // skip a request already reported for an overlapping region
                        boolean report = true;
                        Object readRegion = ((HashMap) copy.value).get("ReadRegion");
                        // Two reads match when their requests are equal and either region's center
                        // lies inside the other's bounds; reads without a ReadRegion are never
                        // suppressed.
                        if (readRegion != null) {
                            RegionTracker.Entry entry = new RegionTracker.Entry(request, new RegionTracker.Bounds((List) readRegion));
                            for (RegionTracker.Entry seen : regionTracker.entries) {
                                if (seen.request.equals(entry.request)
                                        && (seen.bounds.contains(entry.bounds.center) || entry.bounds.contains(seen.bounds.center))) {
                                    report = false;
                                    break;
                                }
                            }
                            if (report)
                                regionTracker.entries.add(entry);
                        }
                        if (report) {
                            // lastRequest spans frames, so a payload equal to the last one
                            // reported, even on an earlier frame, is marked as not new.
                            boolean newRequest = !request.equals(lastRequest.value);
                            lastRequest.value = request;
                            result.addResult(request, copy, newRequest);
                        }
                    }
                    // Clearing here limits duplicate suppression to barcodes from the same frame.
                    regionTracker.entries.clear();
                }
            }
        }
        readSession.record(resultEvent);
    }

    /**
     * Releases the native handle after super.stop() returns and sets it to zero.
     */
    @Override
    public void stop() {
        super.stop();

        nativeUninitialize(nativeHandle);
        nativeHandle = 0;
    }

    /**
     * A non-numeric InvertedReadInterval or a bad ITF_BarcodeMinLength throws ScanException before
     * the worker starts or the native handle exists.
     */
    public ReaderBarcode(int type, ScanParams options, boolean paidSDK) throws UnsatisfiedLinkError, SecurityException, ScanException {
        super("Barcode", 3, type, options, PerfMonitor.Scheduling.Medium, SUPPORTED_TYPES, paidSDK);
        updateResultMask();
        Tracker.forComponent(Component.READER).register(SdkInitProvider.instance.context, "ImageBarcode");

        invertedRead = true;
        invertedInterval = 0;
        distanceMode = 1;

        regionTracker = new RegionTracker();

        // Parse the options.
        if (options != null) {
            String extraData = options.stringValues.get("InvertedReadInterval");
            if (extraData != null) {
                try {
                    invertedInterval = Integer.parseInt(extraData);
                } catch (NumberFormatException e) {
                    // Bad numeric value for one of the options.  Error out!
                    throw new ScanException(JsonFields.errorFor("InvertedReadInterval"));
                }
            }
        }

        // Inverted reading stays on unless OptionEntry1 reads as true; getBoolean is given "0" as
        // the default.
        invertedRead = !ScanParams.getBoolean(options, "OptionEntry1", "0");

        // Null options or a missing entry leave an empty string, which the switch sends to near
        // mode like any unknown value.
        String distanceString = options == null ? null : options.stringValues.get("TraditionalBarcodeReadDistance");
        if (distanceString == null) distanceString = "";

        switch (distanceString) {
            case "Distance_Far":
                distanceMode = 2;
                break;
            case "Distance_FullRange":
                distanceMode = 3;
                break;
            case "Distance_Near":
            default:
                distanceMode = 1;
                break;
        }

        // far and full range read at a fixed 10 fps
        if (distanceMode != 1)
            scheduleType = PerfMonitor.Scheduling.FixedRate_10fps;

        // Defaults to 10; values must be even and within 8 to 24, so 12 passes while 9 and 26
        // throw.
        minLength = ScanParams.getInt(options, "ITF_BarcodeMinLength", 10);
        if (minLength < LABEL_MIN_LENGTH || minLength > LABEL_MAX_LENGTH || minLength % 2 != 0)
            throw new ScanException(JsonFields.errorFor("ITF_BarcodeMinLength"));

        offsetX = 0;
        offsetY = 0;
        super.startWorker(16L);
        // stop() frees the native handle and sets it to 0.
        nativeHandle = nativeInitialize(resultMask);
        nativeSetOptions(nativeHandle, invertedRead, DistanceMode.toNativeValue(distanceMode), minLength);
    }

    /**
     * Returns true on every invertedInterval-th call: with an interval of 3, calls 1 and 2 give
     * false and call 3 gives true. With an interval of zero or less the counter does not move and
     * the result is always false.
     */
    public final boolean shouldReadFrame() {
        boolean readInverted = false;
        if (invertedInterval > 0) {
            frameCounter++;
            if (frameCounter % invertedInterval == 0) {
                readInverted = true;
            }
        }
        return readInverted;
    }
}
