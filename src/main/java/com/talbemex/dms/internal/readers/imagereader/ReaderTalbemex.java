/*
 * Configures a native watermark reader from ScanParams option entries, feeds it camera frames, and
 * turns what it returns into ScanRequest results that carry a metadata map. The constructor parses
 * the options, builds a CRLF-separated key="value" configuration string and obtains nativeHandle.
 * Every later native call uses that handle until stop releases it and resets it to zero. For each
 * frame, readFrame pushes the crop region once, picks the raw, packed or planar native entry point
 * by frame format, and hands the results to reportResults. The shared map is cleared per frame and
 * filled per result, while imageCenter, rawMode and lastFormat carry state from one frame to the
 * next.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Environment;
import android.util.Log;
import android.util.Rational;

import api.Component;
import app.scanner.ScanException;
import app.scanner.ScanParams;
import app.scanner.ScanTypes;

import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.capture.camera.ImageFormat;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.NativeTalbemexResult;

import app.camera.FrameData;
import app.camera.PlaneData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import modes.ReadModes;

import payload.PayloadScanRequest;
import app.request.ScanRequest;

import perf.PerfEvent;
import perf.PerfMonitor;

import app.detect.ScanResult;

import tracking.Tracker;

import app.callback.ResultListener;

/**
 * Image reader for digital watermarks.
 */
public class ReaderTalbemex extends BaseNativeReader
{
  /**
   * Handed to the base reader as the only symbology this reader serves.
   */
  public static final ScanTypes.ImageSymbology[] SUPPORTED_TYPES =
  {
    ScanTypes.ImageSymbology.Image_Talbemex
  };

  /** Center scale factor on a 128x128 read to determine read region. **/
  private static final float REGION_SCALE_BIAS = 0.5F;

  /**
   * Unit corner offsets in top-left, top-right, bottom-right, bottom-left order with y growing
   * downward; reportResults multiplies them by half the side of the read square and rotates them
   * around the fine location.
   */
  public static final List<Point> CORNERS = Arrays.asList(new Point(-1, -1),
                                                          new Point(1, -1),
                                                          new Point(1, 1),
                                                          new Point(-1, 1));

  /**
   * Native read mode, 1 to 3; the constructor sets it from OptionEntry8 and forces 1 whenever
   * sparkles is on, and ReadModes.toNative converts it before it reaches the native reader.
   */
  public int readMode = 2;
  /**
   * Key material from the OptionEntryKB, OptionEntryUN and OptionEntryPS entries; the bytes go to
   * nativeInitialize directly, while user and password are embedded in the configuration string,
   * where %s writes a null value as the text null.
   */
  public byte[] keyBytes;
  public String keyUser;
  public String keyPass;
  public boolean distanceReadEnabled = true;
  /**
   * Size of the latest frame read; reportResults uses it to test whether the computed read region
   * touches the frame.
   */
  public int imageWidth;
  public int imageHeight;

  /** Center point of the read area in frame coordinates. */
  public Point imageCenter = null;
  /**
   * Color data for raw reads, allocated on the first raw frame that supplies it and then
   * overwritten in place on later frames, so no new arrays are made per frame.
   */
  public float[] colorCorrectionTransform = null;
  public float[] colorCorrectionGains = null;
  public Rational[] transformRationals = null;
  /**
   * Becomes true on the first SENSOR_RAW frame and is never reset in this class, so from then on
   * readFrame accepts only raw frames.
   */
  public boolean rawMode = false;
  /**
   * Starts as YUV420 so that a first YUV420 frame does not count as a format switch and goes
   * through shouldProcess like any later one.
   */
  public ImageFormat lastFormat = ImageFormat.YUV420;
  /**
   * Defaults used when the entries are absent are readScale 0, rawReadSize 128, sparklesScale 2
   * and sparklesOverlap 2; all of them reach native code only through the configuration string.
   */
  public int readScale;
  public int rawReadSize;

  // Sparkles mode parameters.
  public boolean sparklesEnabled;
  /**
   * sparklesDualScale is cleared when sparkles is off, so the native reader never gets dual scale
   * without sparkles.
   */
  public boolean sparklesDualScale;
  public boolean randomBlockEnabled;
  public int sparklesScale;
  public int sparklesOverlap;

  /**
   * Constructor.
   *
   * @param flags  requested symbology flags.
   * @param parameters reader parameters.
   * @param detectionMode reader output type.  
   */
  public ReaderTalbemex(int flags, ScanParams parameters, boolean detectionMode) throws UnsatisfiedLinkError, SecurityException, ScanException
  {
    // The base reader gets the symbology list and detection mode; updateResultMask must then fill
    // resultMask before nativeInitialize consumes it.
    super("ImageTalbemex", 
          2,
          flags, 
          parameters, 
          PerfMonitor.Scheduling.Medium, 
          SUPPORTED_TYPES, 
          detectionMode);
    updateResultMask();

    if (null != parameters)
    {
      // An unknown OptionEntry8 value throws before any native state exists, so there is nothing
      // to release; an absent value keeps the default mode 2.
      String option = parameters.stringValues.get("OptionEntry8");
      if (null != option)
      {
        switch (option)
        {
        case "OptionValue1":
          readMode = 1;
          break;
        case "OptionValue2":
          readMode = 2;
          break;
        case "OptionValue3":
          readMode = 3;
          break;
        default:
          throw new ScanException(R.string.error_dms_reader_invalid_parameter);
        }
      }
    }

    // Because instanceof is false for null, this block runs only when parameters were supplied.
    if (parameters instanceof ScanParams)
    {
      keyBytes = parameters.byteValues.get("OptionEntryKB");
      keyUser = parameters.stringValues.get("OptionEntryUN");
      keyPass = parameters.stringValues.get("OptionEntryPS");
    }

    // See if distance read overridden in external configuration.
    boolean distanceReadFlag = true;
    // Distance read stays on unless OptionEntry12 is present, in which case getBoolean decides it
    // against "1".
    if ((parameters != null) && (parameters.stringValues.get("OptionEntry12") != null))
    {
      distanceReadFlag = ScanParams.getBoolean(parameters, "OptionEntry12", "1");
    }
    distanceReadEnabled = distanceReadFlag;

    sparklesEnabled = ScanParams.getBoolean(parameters, "OptionEntry11", "1");
    readScale = ScanParams.getInt(parameters, "OptionEntry14", 0);
    rawReadSize = ScanParams.getInt(parameters, "OptionEntry15", 128);
    sparklesScale = ScanParams.getInt(parameters, "OptionEntry16", 2);
    sparklesOverlap = ScanParams.getInt(parameters, "OptionEntry17", 2);
    sparklesDualScale = ScanParams.getBoolean(parameters, "OptionEntry18", "1");
    // The flag is stored inverted from what ScanParams.getBoolean returns for OptionEntry19.
    randomBlockEnabled = !ScanParams.getBoolean(parameters, "OptionEntry19", "0");

    // Sparkles overrides the other options: it pins the read mode to 1 and turns distance read
    // off, so enableDistanceRead below is false whenever sparkles is on.
    if (sparklesEnabled)
    {
      readMode = 1;
      distanceReadEnabled = false;
    }
    else
    {
      sparklesDualScale = false;
    }

    // Registers the reader with the tracker under the READER component, using the application
    // context from SdkInitProvider.
    Tracker.forComponent(Component.READER).register(SdkInitProvider.instance.context,
                                                    "ImageWatermark");

    // The static native init must run before nativeInitialize creates the instance handle stored
    // in nativeHandle.
    nativeInit();

    try
    {
      // Worker start and native initialization share one try block, so an exception from either
      // one is logged and leaves nativeHandle at zero for the check below.
      super.startWorker(16L);

      boolean enableDistanceRead = sparklesEnabled ? false : distanceReadEnabled;
      String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
      // Locale.US keeps %d output in ASCII digits on any device locale. Each option becomes a
      // key="value" line ending in CRLF; with sparkles off, for example, the first lines read
      // enableDistanceRead="true" and then sparkles="false". randomBlockCount is written as 1 or 0
      // from the boolean.
      String configParams = String.format(Locale.US, "enableDistanceRead=\"%s\"\r\n" +
                                          "sparkles=\"%s\"\r\n" +
                                          "readScale=\"%s\"\r\n" +
                                          "keyUser=\"%s\"\r\n" +
                                          "keyPass=\"%s\"\r\n" +
                                          "rawReadSize=\"%d\"\r\n" +
                                          "randomBlockCount=\"%d\"\r\n" +
                                          "sparklesScale=\"%d\"\r\n" +
                                          "sparklesOverlap=\"%d\"\r\n" +
                                          "outputPath=\"%s\"\r\n" + 
                                          "sparklesDualScale=\"%s\"\r\n",
                                          Boolean.toString(enableDistanceRead),
                                          Boolean.toString(sparklesEnabled),
                                          Integer.toString(readScale),
                                          keyUser,
                                          keyPass,
                                          rawReadSize,
                                          randomBlockEnabled ? 1 : 0,
                                          sparklesScale,
                                          sparklesOverlap,
                                          outputPath,
                                          Boolean.toString(sparklesDualScale));

      nativeHandle = nativeInitialize(resultMask,
                                    ReadModes.toNative(readMode),
                                    configParams,
                                    keyBytes);
    }
    catch (Exception e)
    {
      String message = e.getMessage();
      Log.e("ReaderTalbemex", ((message != null) ? message : e.toString()));
    }
    // A zero handle means native initialization failed or threw. The exception above is only
    // logged, so this check is what turns that failure into a ScanException.
    if (nativeHandle == 0)
    {
      throw new ScanException(R.string.error_dms_reader_internal);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readFrame(ScanResult scanResult, FrameData frame, int orientation,
                        boolean isFlushFrame)
  {
    // The region is pushed to the native reader only while orientationRead is false. Setting
    // orientationRead afterwards makes later frames skip this block until something clears it
    // again.
    if (!orientationRead)
    {
      CameraWrapperBase camera = CameraWrapperBase.instance;
      if (camera != null)
      {
        // The display orientation is cached for the base class once per orientation read.
        displayOrientation = camera.getDisplayOrientation();
      }
      orientationRead = true;

      RectF scaledRegion = cropRect;
      CameraWrapperBase currentCamera = CameraWrapperBase.instance;
      // Rotation is counted in quarter turns, with 90 degrees when there is no camera; 0 and 360
      // degrees both fall outside the switch and leave the crop rectangle as it is.
      final int degrees = (currentCamera != null ? currentCamera.getDisplayOrientation() : 90);
      final int rotations = Math.round(degrees / 90f);
      switch (rotations)
      {
      case 1:
        // A quarter turn maps the fractional rectangle into frame orientation; for example,
        // cropRect left 0.1, top 0.2, right 0.5, bottom 0.6 at 90 degrees becomes left 0.2, top
        // 0.5, right 0.6, bottom 0.9.
        scaledRegion = new RectF(scaledRegion.top, 1 - scaledRegion.right, scaledRegion.bottom, 1 - scaledRegion.left);
        break;
      case 2:
        // A half turn mirrors both axes, so the same example's left 0.1 and right 0.5 become left
        // 0.5 and right 0.9.
        scaledRegion = new RectF(1 - scaledRegion.right, 1 - scaledRegion.bottom, 1 - scaledRegion.left, 1 - scaledRegion.top);
        break;
      case 3:
        // At three quarter turns the example rectangle becomes left 0.4, top 0.1, right 0.8,
        // bottom 0.5.
        scaledRegion = new RectF(1 - scaledRegion.bottom, scaledRegion.left, 1 - scaledRegion.top, scaledRegion.right);
        break;
      }
      // The values are fractions in 0 to 1, since they are mirrored as 1 minus the value; the
      // boolean return is not checked.
      nativeSetImageRegion(nativeHandle,
                           scaledRegion.left,
                           scaledRegion.top,
                           scaledRegion.right,
                           scaledRegion.bottom);
    }

    NativeTalbemexResult[] results = null;
    PerfEvent totalTime = null;

    try
    {
      // Merges this reader's mask into the frame result and empties the shared metadata map, so
      // nothing from the previous frame leaks into this frame's results.
      scanResult.frameIndex |= resultMask;
      ((HashMap) map.value).clear();

      // Once in raw mode only raw frames are read; otherwise a format change is always read.
      boolean readerSwitched = rawMode ? (frame.format != ImageFormat.SENSOR_RAW) : (frame.format != lastFormat);
      // In raw mode a non-raw frame counts as switched and is refused, while a raw frame goes to
      // shouldProcess; otherwise a changed format is read at once and an unchanged one goes to
      // shouldProcess. Flush frames are read regardless, and lastFormat is updated even when the
      // frame is skipped.
      boolean okToRead = readerSwitched ? !rawMode : shouldProcess();
      lastFormat = frame.format;

      if (okToRead || isFlushFrame)
      {

        // Start profiling section for the reader.
        totalTime = new PerfEvent(frameCount, 3);
        imageWidth = frame.width;
        imageHeight = frame.height;

        // A format switch, such as preview to raw frames, can bring another frame size.
        if (imageCenter == null || readerSwitched)
        {
          // The center is the middle of the scaled read area in pixels; for a scaled left of 100,
          // width 400, top 50 and height 300 it is (300, 200), and integer division drops any half
          // pixel.
          imageCenter = new Point(getScaledLeft(imageWidth) + (getScaledWidth(imageWidth) / 2),
                                  getScaledTop(imageHeight) + (getScaledHeight(imageHeight) / 2));
        }

        if (frame.format == ImageFormat.SENSOR_RAW)
        {
          // Setting rawMode here commits the reader to raw frames for the rest of its life.
          rawMode = true;
          float[] colorGains = null;
          float[] colorTransform = null;
          if (frame.captureResult != null)
          {
            // The capture result is the preferred color source; its 3x3 color correction transform
            // is flattened row by row into nine floats.
            ColorSpaceTransform csTransform = frame.captureResult.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
            if (null != csTransform)
            {
              if (null == transformRationals)
              {
                transformRationals = new Rational[9];
              }
              if (null == colorCorrectionTransform)
              {
                colorCorrectionTransform = new float[9];
              }
              csTransform.copyElements(transformRationals, 0);
              for (int i = 0; i < transformRationals.length; i++)
              {
                colorCorrectionTransform[i] = transformRationals[i].floatValue();
              }
              colorTransform = colorCorrectionTransform;
            }

            // RggbChannelVector.copyTo writes the gains in red, even green, odd green, blue order
            // into the four-element array.
            RggbChannelVector rggbVector = frame.captureResult.get(CaptureResult.COLOR_CORRECTION_GAINS);
            if (null != rggbVector)
            {
              if (null == colorCorrectionGains)
              {
                colorCorrectionGains = new float[4];
              }
              rggbVector.copyTo(colorCorrectionGains, 0);
              colorGains = colorCorrectionGains;
            }
          }
          else
          {
            // Without a capture result, the frame's own gains and transform are used only as a
            // pair; if the transform is missing the gains are dropped too, so both reach native
            // code as null.
            colorGains = frame.colorGains;
            if (colorGains != null)
            {
              colorTransform = frame.colorTransform;
              if (colorTransform == null)
              {
                colorGains = null;
              }
            }
          }

          try
          {
            // Raw pixels are taken from the first plane only. An IllegalStateException from the
            // buffer is swallowed and leaves results null, so nothing is reported for this frame.
            PlaneData[] planeData = (PlaneData[])frame.data;
            results = nativeReadImageRaw(nativeHandle,
                                         planeData[0].buffer,
                                         frame.width,
                                         frame.height,
                                         orientation,
                                         colorTransform,
                                         colorGains);
          }
          catch (IllegalStateException ise)
          {
            // Skip bad buffer exceptions.
          }
        }
        else if (!rawMode && frame.data instanceof PlaneData[])
        {
          // In raw mode a non-raw flush frame matches neither branch, so results stays null and no
          // result is reported.
          PlaneData[] planeData = (PlaneData[])frame.data;
          if (frame.format != ImageFormat.YUV420P)
          {
            // Packed formats pass one buffer, with frame.stride in the depth slot; mapImageType
            // translates the format into the native type code.
            results = nativeReadImage(nativeHandle,
                                      mapImageType(frame.format),
                                      planeData[0].buffer,
                                      frame.width,
                                      frame.height,
                                      frame.stride,
                                      orientation);
          } // Call a different method for planar formats.
          else
          {
            // Planar YUV passes each of the three planes with its own row and pixel stride, so
            // planes with different layouts are read as they lie.
            results = nativeReadImagePlanar(nativeHandle,
                                            mapImageType(frame.format),
                                            planeData[0].buffer,
                                            planeData[1].buffer,
                                            planeData[2].buffer,
                                            frame.width,
                                            frame.height,
                                            planeData[0].rowStride,
                                            planeData[0].pixelStride,
                                            planeData[1].rowStride,
                                            planeData[1].pixelStride,
                                            planeData[2].rowStride,
                                            planeData[2].pixelStride,
                                            orientation);
          }
        }
      } // end readerSwitched test
      else
      {
        // Skipped frames return before any timing, so readSession records nothing for them.
        return;
      }
    }
    catch (Exception e)
    {
      // Any failure while preparing or reading drops the frame without reporting results.
      String message = e.getMessage();
      Log.e("ReaderTalbemex", ((message != null) ? message : e.toString()));
      return;
    }

    try
    {
      // Normal session end reporting.
      long dt = readSession.record(totalTime);
      // The elapsed read time is stored in the map only when debug info is on; reporting is then
      // timed as a separate event.
      if (debugInfoEnabled)
      {
        ((HashMap) map.value).put("Elapsed_ImageTalbemex", dt);
      }

      // Setup for next result cycle.
      totalTime = new PerfEvent(0L, 1);
      reportResults(results, scanResult);
      readSession.record(totalTime);
    }
    catch (Exception e)
    {
      String message = e.getMessage();
      Log.e("ReaderTalbemex", ((message != null) ? message : e.toString()));
      return;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void stop()
  {
    // The base reader is stopped before the native instance is released, and the handle is zeroed
    // after the release.
    super.stop();
    nativeUninitialize(nativeHandle);
    nativeHandle = 0;
  }

  public final void reportResults(NativeTalbemexResult[] results, ScanResult scanResult)
  {
    // A null array, from a swallowed raw buffer error or an unmatched frame, reports nothing;
    // otherwise each element becomes its own result, and all of them share the same map.
    if (null != results)
    {
      for (NativeTalbemexResult result : results)
      {
        String payloadPath = result.mPayloadPath;
        // mIsPrivate is an int flag in which 1 means private.
        ScanRequest scanRequest = new PayloadScanRequest(payloadPath, result.mIsPrivate == 1);
        double scale = result.mFineScale;
        double rotation = result.mRotation;
        int coarseScale = result.mCoarseScale;
        int centerX = result.mCenterX;
        int centerY = result.mCenterY;
        int fineLocationX = result.mFineLocationX;
        int fineLocationY = result.mFineLocationY;
        // This is the offset of the fine location from the read-area center, computed on the
        // first read frame and again on a format switch. The squared distance is reported to
        // avoid a square root.
        int deltaX = imageCenter.x - fineLocationX;
        // For example, a center of (300, 200) and a fine location of (310, 190) give 10 times 10
        // plus 10 times 10, so 200 is stored as DistanceFromCenterSquared.
        int deltaY = imageCenter.y - fineLocationY;
        ((HashMap) map.value).put("Decode_ImageTalbemex", scanRequest.payload.value);
        ((HashMap) map.value).put("ImageTalbemex_Scale", scale);
        ((HashMap) map.value).put("ImageTalbemex_Rotation", rotation);
        ((HashMap) map.value).put("DistanceFromCenterSquared", ((deltaY * deltaY) + (deltaX * deltaX)));

        // The read region is a square centered on the fine location, with half side coarseScale
        // times 128 times REGION_SCALE_BIAS times the fine scale; coarseScale 2 and scale 1.0 give
        // 128, putting each corner 128 pixels out on both axes before rotation.
        ArrayList<Point> readRegion = new ArrayList<Point>();
        float xShiftCorrected = fineLocationX;
        float yShiftCorrected = fineLocationY;

        // Set up point to scale to region.
        int scaledRegion = (int)(coarseScale * 128.0F * REGION_SCALE_BIAS * (float) scale);
        for (Point point : CORNERS)
        {
          int x = point.x * scaledRegion;
          int y = point.y * scaledRegion;
          // Each corner offset is turned by rotation degrees with the standard 2D rotation and
          // then shifted by the fine location; at 90 degrees the offset (-128, -128) becomes (128,
          // -128), and the int casts truncate toward zero.
          double radians = Math.toRadians(rotation);
          double xRotated = (x * Math.cos(radians)) - (y * Math.sin(radians));
          double yRotated = (x * Math.sin(radians)) + (y * Math.cos(radians));
          readRegion.add(new Point((int)(xShiftCorrected + (float)xRotated), (int)(yShiftCorrected + (float)yRotated)));
        }

        // The key is removed when the region falls outside the frame because the map is shared by
        // every result in the frame; otherwise an earlier result's region would stay attached to
        // this one.
        if (hasPointInBounds(imageWidth, imageHeight, readRegion))
        {
          ((HashMap) map.value).put("ReadRegion", readRegion);
        }
        else
        {
          ((HashMap) map.value).remove("ReadRegion");
        }

        if (debugInfoEnabled)
        {
          ((HashMap) map.value).put("Reader", result.mDecoderName);
          ((HashMap) map.value).put("ImageTalbemex_CenterX", centerX);
          ((HashMap) map.value).put("ImageTalbemex_CenterY", centerY);
          ((HashMap) map.value).put("ImageTalbemex_FineScale", scale);
          ((HashMap) map.value).put("ImageTalbemex_CoarseScale", coarseScale);
          ((HashMap) map.value).put("ImageTalbemex_FineLocationX", fineLocationX);
          ((HashMap) map.value).put("ImageTalbemex_FineLocationY", fineLocationY);
        }

        ResultListener resultMap = new ResultListener(6);
        // The metadata map is cloned so that clearing it on the next frame does not change results
        // already handed out.
        resultMap.value = ((HashMap) map.value).clone();
        // firstHit is true when this request does not equal the previous one; lastRequest is
        // updated for every result, so the same payload on consecutive frames is reported as a
        // repeat, while two different payloads in one frame are each first hits.
        boolean firstHit = !scanRequest.equals(lastRequest.value);
        lastRequest.value = scanRequest;
        scanResult.addResult(scanRequest, resultMap, firstHit);
      }
    }
  }

  /**
   * Initialize native logic.
   */
  public static native void nativeInit();

  /**
   * Native initializer.
   */
  public final native long nativeInitialize(int resultConstraints,
                                            int readMode,                     
                                            String options,
                                            byte[] keyBytes);

  /**
   * Read a planar image.
   */
  public final native NativeTalbemexResult[] nativeReadImagePlanar(long handle,
                                                                   int type,
                                                                   ByteBuffer yPlane,
                                                                   ByteBuffer uPlane,
                                                                   ByteBuffer vPlane,
                                                                   int width,
                                                                   int height,
                                                                   int yRowStride,
                                                                   int yPixStride,
                                                                   int uRowStride,
                                                                   int uPixStride,
                                                                   int vRowStride,
                                                                   int vPixStride,
                                                                   int orientation);

  /**
   * Read an image.
   */
  public final native NativeTalbemexResult[] nativeReadImage(long handle,
                                                             int type,
                                                             ByteBuffer pixels,
                                                             int width,
                                                             int height,
                                                             int depth,
                                                             int orientation);

  /**
   * Read a (Bayer) raw image.
   */
  public final native NativeTalbemexResult[] nativeReadImageRaw(long handle,
                                                                ByteBuffer pixels,
                                                                int width,
                                                                int height,
                                                                int orientation,
                                                                float[] colorTransform,
                                                                float[] colorGains);

  /**
   * Uninitialize native logic.
   */
  public final native void nativeUninitialize(long handle);

  /**
   * Set image region.
   */
  public final native boolean nativeSetImageRegion(long handle,
                                                   float l,
                                                   float t,
                                                   float r,
                                                   float b);
}
