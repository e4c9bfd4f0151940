/*
 * Runs the camera preview on a TextureView. When the Camera2 path is active, the camera is opened
 * and closed in step with the surface lifecycle and with visibility; otherwise the superclass
 * preview methods are used. openCamera configures the shared Camera2Wrapper: a handler thread,
 * frame listeners, the output size nearest the requested area, settings from the controller, a YUV
 * reader and, in raw mode, a RAW_SENSOR reader. It then connects a MediaScannerConnection whose
 * client performs the actual open. Raw frames pass through takeBuffer and deliverFrame into the
 * shared FrameExchanger, which FrameProcessingThread consumes. Finished frames come back through
 * frameQueue and are recycled into bufferPool. closeCamera undoes openCamera, and captureActive
 * records whether setup succeeded.
 */
package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import com.talbemex.capture.camera.Camera2Wrapper;
import com.talbemex.capture.camera.CameraController;
import com.talbemex.capture.camera.CameraSelector;
import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.capture.camera.ImageFormat;
import com.talbemex.dms.internal.SdkInitProvider;
import app.scanner.LicenseManager;

import java.util.Arrays;
import java.util.Collections;

/**
 * CameraPreviewView2 subclass that controls when the camera is open.
 */
public class CameraPreview extends CameraPreviewView2
{
    public static final String TAG = CameraPreview.class.getName();

    /**
     * Wraps the current SurfaceTexture; created in onSurfaceTextureAvailable before openCamera
     * copies it into the wrapper, and released and nulled when the texture is destroyed.
     */
    public Surface surface = null;
    /**
     * Set by each openCamera from the global wrapper instance; closeCamera uses it to release and
     * unregister.
     */
    public Camera2Wrapper camera = null;
    /**
     * Created lazily by openCamera and quit by closeCamera; the capture listeners post their frame
     * tasks onto handler, so a null handler means no session is running.
     */
    public HandlerThread cameraThread;
    public Handler handler;
    /**
     * Created by the first SENSOR_RAW takeBuffer using that call's size; later sizes do not change
     * it.
     */
    public BufferPool bufferPool = null;
    public FrameExchanger frameExchanger = null;
    public FrameProcessingThread processingThread = null;
    /**
     * Together with surfaceReady, gates onVisibilityChanged so visibility changes only reopen or
     * close the camera between a successful open on surface creation and the surface's
     * destruction.
     */
    public boolean surfaceReleased = false;
    public boolean surfaceReady = false;

    public CameraPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupCamera();
    }

    private void setupCamera()
    {
        // Does nothing in the layout editor, when the Camera2 path is off, or when no camera
        // wrapper exists yet; initialized then stays false so prepare can retry.
        if (isInEditMode() || !CameraWrapperBase.isCamera2ApiActive() || CameraWrapperBase.instance == null)
        {
            return;
        }
        // The view is its own surface texture listener, so the onSurfaceTexture callbacks below
        // drive opening and closing.
        setSurfaceTextureListener(this);

        // The thread reads the same singleton exchanger, so frames given to deliverFrame reach it.
        frameExchanger = FrameExchanger.instance;
        processingThread = new FrameProcessingThread();
        processingThread.start();

        initialized = true;
    }

    private void stopProcessingThread()
    {
        // Sets cancelled so a frame taken after waking is dropped, and releases a permit so a
        // thread blocked in acquire wakes to see stopRequested. The reference is cleared after at
        // most 500 ms even if the thread has not ended, and cancelled stays set until the
        // exchanger is reset.
        if (processingThread != null)
        {
            processingThread.stopRequested = true;
            processingThread.exchanger.cancelled = true;
            processingThread.exchanger.frameAvailable.release();
            try
            {
                processingThread.join(500);
            }
            catch (InterruptedException e)
            {
            }
            finally
            {
                processingThread = null;
            }
        }
    }

    public PlaneData[] takeBuffer(ImageFormat format, int size)
    {
        PlaneData[] buffer = null;
        // Only SENSOR_RAW gets a pooled buffer; for any other format, or when the pool is empty,
        // null is returned, and RawFrameTask then delivers nothing.
        if (format == ImageFormat.SENSOR_RAW)
        {
            if (this.bufferPool == null)
                this.bufferPool = new BufferPool(size);
            synchronized (bufferPool)
            {
                if (!bufferPool.buffers.isEmpty())
                    buffer = (PlaneData[]) bufferPool.buffers.remove(0);
            }
        }
        return buffer;
    }

    public synchronized void deliverFrame(FrameData frame)
    {
        // The exchange returns the previous pending frame if the processing thread never took it,
        // so only the newest frame waits and the skipped one's planes go straight back to the
        // pool.
        FrameData tmp = frameExchanger.exchange(frame);
        if (tmp != null && bufferPool != null)
        {
            bufferPool.recycle((PlaneData[]) tmp.data);
        }
        // Drains frames the processing thread has finished with, returning their planes to the
        // pool for the next takeBuffer.
        while ((tmp = frameExchanger.frameQueue.poll()) != null)
        {
            if (bufferPool != null)
                bufferPool.recycle((PlaneData[]) tmp.data);
        }
    }

    @Override
    public synchronized boolean startPreview()
    {
        // The processing thread is stopped, the exchanger reset and an earlier open closed before
        // reopening, so no stale frame, cancelled flag, reader or listener survives into the new
        // session.
        if (CameraWrapperBase.isCamera2ApiActive())
        {
            if (processingThread != null)
                stopProcessingThread();

            frameExchanger.reset();
            closeCamera();

            if (!openCamera())
            {
                // If the Camera2 open fails, the superclass preview is started instead.
                return super.startPreview();
            }

            // A fresh thread is needed because the previous one was stopped above.
            processingThread = new FrameProcessingThread();
            processingThread.start();

            // On a successful Camera2 open this branch returns false; only the fallback paths
            // return the superclass result.
            return false;
        }
        else
        {
            return super.startPreview();
        }
    }

    @Override
    public synchronized void stopPreview()
    {
        if (CameraWrapperBase.isCamera2ApiActive())
        {
            // The thread is stopped first so it takes no more frames. The exchanger is cleared
            // next, which also resets the cancelled flag the stop set, and the camera is closed
            // last.
            stopProcessingThread();
            frameExchanger.reset();
            closeCamera();
        }
        else
        {
            super.stopPreview();
        }
    }

    public final boolean openCamera()
    {
        // The global wrapper is cast to Camera2Wrapper, so this assumes the Camera2 wrapper is
        // installed whenever the Camera2 path is active.
        camera = ((Camera2Wrapper) CameraWrapperBase.instance);
        boolean started = false;

        // Without a Camera2Wrapper instance nothing is registered and captureActive is left
        // unchanged.
        if (camera == null)
        {
            return false;
        }

        // Registered before setup; closeCamera removes it, so each open is paired with one
        // removal.
        camera.addListener(cameraCallback);

        // An existing thread is reused until closeCamera quits it.
        if (cameraThread == null)
        {
            cameraThread = new HandlerThread(TAG);
            cameraThread.start();
            handler = new Handler(cameraThread.getLooper());
        }

        // previewSurface is null if the texture is not yet available.
        camera.previewSurface = surface;
        camera.surfaceTexture = surfaceTexture;

        CameraController cameraController = camera.getListener();
        int readers = camera.readerCount;
        // New listeners are built on every open, each given the wrapper's readerCount; the YUV one
        // also holds the controller whose frameListener receives converted frames.
        camera.imageListener = new FrameCaptureListener(this, readers, cameraController);
        camera.rawImageListener = new RawCaptureListener(this, readers);

        CameraWrapperBase current = CameraWrapperBase.instance;
        CameraController listener = current != null ? current.getListener() : null;
        // Without a controller, nothing further is configured and started stays false.
        if (listener != null)
        {
            CameraSelector selector = Camera2Wrapper.sensitivityTracker;
            // initialize is given the preview surface; if it fails or selects no camera, the
            // method reports false.
            if (selector.initialize(camera.previewSurface))
            {
                String id = selector.getSelectedCameraId();
                if (id != null)
                {
                    // Integer.decode accepts decimal, 0x hex or leading-zero octal ids; a
                    // non-numeric id throws NumberFormatException out of openCamera.
                    int cameraId = Integer.decode(id);
                    ResolutionProvider resolutionProvider = listener.resolutionProvider;
                    Point resolution;
                    // A controller-supplied resolution provider takes precedence; otherwise the
                    // license state chooses a resolution after checkLicense runs.
                    if (resolutionProvider != null)
                    {
                        resolution = resolutionProvider.getResolution(cameraId);
                    }
                    else
                    {
                        LicenseManager displaySize = LicenseManager.getInstance();
                        displaySize.checkLicense();
                        resolution = displaySize.state.chooseResolution(false);
                    }

                    // pick the output size whose area is closest to the requested resolution
                    CameraSelector.CameraDescriptor info = selector.getSelectedCamera();
                    Size bestSize = null;
                    if (info != null)
                    {
                        int outputFormat = selector.outputFormat;
                        StreamConfigurationMap map = info.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null)
                        {
                            Size[] outputSizes = map.getOutputSizes(outputFormat);
                            Size target = new Size(resolution.x, resolution.y);
                            if (outputSizes.length != 0)
                            {
                                bestSize = outputSizes[0];
                                if (outputSizes.length != 1)
                                {
                                    // Worked case: for a request of 1920x1080 (2,073,600 px),
                                    // 1280x720 differs by 1,152,000 and 2048x1152 by 285,696, so
                                    // 2048x1152 wins. Because the test is strict, the earlier
                                    // candidate is kept on a tie.
                                    int bestDiff = Integer.MAX_VALUE;
                                    for (Size candidate : outputSizes)
                                    {
                                        int diff = Math.abs(candidate.getWidth() * candidate.getHeight()
                                                - target.getWidth() * target.getHeight());
                                        if (bestDiff > diff)
                                        {
                                            bestSize = candidate;
                                            bestDiff = diff;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no camera descriptor, no configuration map or no output sizes, the
                    // requested resolution itself becomes the preview size.
                    CameraWrapperBase.defaultPreviewSize = bestSize != null ? new Point(bestSize.getWidth(), bestSize.getHeight())
                            : resolution;

                    String settingsId = Camera2Wrapper.sensitivityTracker.getSelectedCameraId();
                    if (settingsId != null)
                    {
                        // The returned string is read as key=value pairs separated by semicolons;
                        // entries without '=' and unknown keys are skipped, and a parse failure
                        // only logs and moves on to the next entry. For example,
                        // "sensitivityThreshold=400;imageFormat=raw" sets both sensitivities to
                        // 400 and requests raw mode.
                        String settings = (String) listener.adjustParameters(Integer.decode(settingsId), "");
                        if (settings != null)
                        {
                            for (String entry : settings.split(";"))
                            {
                                String[] pair = entry.split("=");
                                if (pair[0] != null && pair.length > 1 && pair[1] != null)
                                {
                                    if (pair[0].contentEquals("sensitivityThreshold"))
                                    {
                                        try
                                        {
                                            // The same value goes to this wrapper's sensitivity
                                            // and to the static limit.
                                            camera.sensitivity = Camera2Wrapper.sensitivityLimit = Integer.parseInt(pair[1]);
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e("com.talbemex.capture.camera.Camera2Wrapper",
                                                    "Failed to parse camera2 settings");
                                        }
                                    }
                                    else if (pair[0].contentEquals("imageFormat"))
                                    {
                                        try
                                        {
                                            // The inner assignment runs first, so rawMode holds
                                            // whether the value is "raw". It is then cleared
                                            // unless the controller's API is Camera2_Raw. If the
                                            // listener reference is empty, the exception skips the
                                            // outer assignment and the inner value remains.
                                            camera.rawMode = (camera.rawMode = pair[1].contentEquals("raw"))
                                                    & camera.listenerRef.get().api == CameraController.CameraApi.Camera2_Raw;
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e("com.talbemex.capture.camera.Camera2Wrapper",
                                                    "Failed to parse camera2 settings");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Point imageSize = CameraWrapperBase.defaultPreviewSize;
                    // The YUV reader uses the chosen preview size and holds at most four images.
                    camera.imageReader = ImageReader.newInstance(imageSize.x, imageSize.y, android.graphics.ImageFormat.YUV_420_888, 4);
                    camera.imageReader.setOnImageAvailableListener(new YuvImageAvailableListener(camera), camera.cameraHandler);
                    // The raw reader uses the largest RAW_SENSOR size by SizeComparator. If none
                    // is found, no raw reader exists, and MediaScanConnectionClient then reports a
                    // configuration failure.
                    if (camera.rawMode)
                    {
                        Size rawSize = null;
                        CameraSelector.CameraDescriptor rawInfo = Camera2Wrapper.sensitivityTracker.getSelectedCamera();
                        if (rawInfo != null)
                        {
                            StreamConfigurationMap map = rawInfo.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (map != null)
                            {
                                rawSize = Collections.max(Arrays.asList(map.getOutputSizes(android.graphics.ImageFormat.RAW_SENSOR)),
                                        new CameraSelector.SizeComparator());
                            }
                        }
                        if (rawSize != null)
                        {
                            camera.rawImageReader = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), android.graphics.ImageFormat.RAW_SENSOR, 2);
                            camera.rawImageReader.setOnImageAvailableListener(new RawImageAvailableListener(camera),
                                    camera.cameraHandler);
                        }
                    }
                    // The camera is not opened here: connecting triggers
                    // MediaScanConnectionClient.onMediaScannerConnected, which posts the open.
                    // started therefore means setup was queued, not that capture is running.
                    camera.mediaScanner = new MediaScannerConnection(SdkInitProvider.instance.context,
                            new MediaScanConnectionClient(camera));
                    camera.mediaScanner.connect();
                    started = true;
                }
            }
        }

        captureActive = started;
        return started;
    }

    public final void closeCamera()
    {
        if (camera != null)
        {
            // The selector's index and camera list are reset, so the next openCamera re-enumerates
            // through initialize.
            camera.releaseCamera();
            CameraSelector selector = Camera2Wrapper.sensitivityTracker;
            selector.selectedIndex = -1;
            selector.cameras.clear();
            MediaScannerConnection scanner = camera.mediaScanner;
            if (scanner != null)
            {
                scanner.disconnect();
                camera.mediaScanner = null;
            }
            camera.removeListener(cameraCallback);
        }

        if (handler != null)
        {
            // A RemoveCallbacksTask is posted to the old handler before its reference is dropped.
            // quitSafely then lets already-due messages run before the thread ends, and the fields
            // are nulled so the next openCamera creates a new thread.
            handler.post(new RemoveCallbacksTask(handler));
            handler = null;
        }

        if (cameraThread != null)
        {
            cameraThread.quitSafely();
            cameraThread = null;
        }

        // Cleared even when no camera was set, so a following surface or visibility event may try
        // to open again.
        captureActive = false;
    }

    public void prepare()
    {
        if (!initialized)
            initialize();
        // setupCamera runs only when the superclass initialize leaves initialized false.
        if (!initialized)
            setupCamera();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        surfaceReady = false;
        // The Surface must exist before openCamera, which hands it to the wrapper as
        // previewSurface.
        surface = new Surface(surfaceTexture);
        // If capture is already active, nothing is reopened and surfaceReady stays false, so later
        // visibility changes are ignored until a new surface arrives.
        if (!captureActive)
        {
            prepare();
            if (CameraWrapperBase.isCamera2ApiActive())
            {
                if(openCamera())
                {
                    surfaceReady = true;
                }
            }
        }
        surfaceReleased = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        super.onSurfaceTextureDestroyed(surfaceTexture);
        if (CameraWrapperBase.isCamera2ApiActive())
        {
            // The camera is closed before the Surface is released, so the wrapper stops using it
            // first.
            closeCamera();
        }
        if (surface != null)
        {
            surface.release();
            surface = null;
        }
        captureActive = false;
        surfaceReleased = true;

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (surfaceReady && !surfaceReleased)
        {
            if (visibility == VISIBLE)
            {
                // The result of openCamera is not checked here; openCamera updates captureActive
                // itself.
                if (!captureActive)
                {
                    prepare();
                    if (CameraWrapperBase.isCamera2ApiActive())
                    {
                        openCamera();
                    }
                    else
                    {
                        super.startPreview();
                    }
                }
            }
            else
            {
                if (captureActive)
                {
                    if (CameraWrapperBase.isCamera2ApiActive())
                    {
                        closeCamera();
                    }
                    else
                    {
                        super.stopPreview();
                    }
                }
            }
        }
    }
}
