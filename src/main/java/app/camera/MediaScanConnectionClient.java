/*
 * Runs when the MediaScannerConnection set up by openCamera connects, and performs the actual
 * camera open. It checks that the needed readers exist, re-initializes the camera selector with
 * the capture reader's surface, collects the preview and reader surfaces, and posts a CameraOpener
 * to the wrapper's handler thread. A missing reader or an unselected camera is reported through
 * reportError instead.
 */
package app.camera;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.talbemex.capture.camera.Camera2Wrapper;
import com.talbemex.capture.camera.CameraController;
import com.talbemex.capture.camera.CameraOpener;
import com.talbemex.capture.camera.CameraSelector;

import java.util.Arrays;
import java.util.List;

public class MediaScanConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient
{
    public final Camera2Wrapper camera;

    public MediaScanConnectionClient(Camera2Wrapper parent)
    {
        camera = parent;
    }

    @Override
    public void onMediaScannerConnected()
    {
        // In raw mode the raw reader is also required; openCamera leaves it null when no
        // RAW_SENSOR size is found.
        if (camera.imageReader == null || camera.rawMode && camera.rawImageReader == null)
        {
            camera.reportError(null, CameraController.CameraError.Error_Configuration_Failed);
            return;
        }
        Surface imageSurface;
        // The selector is initialized with the surface frames will be captured into: the raw
        // reader's in raw mode, otherwise the YUV reader's.
        if (camera.rawMode)
        {
            imageSurface = camera.rawImageReader.getSurface();
        }
        else
        {
            imageSurface = camera.imageReader.getSurface();
        }
        CameraSelector sensitivityTracker = Camera2Wrapper.sensitivityTracker;
        sensitivityTracker.initialize(imageSurface);
        String id = sensitivityTracker.getSelectedCameraId();
        if (id != null)
        {
            List<Surface> surfaces;
            // The session always gets the preview and YUV surfaces, plus the raw surface whenever
            // a raw reader exists.
            if (camera.rawImageReader == null)
            {
                surfaces = Arrays.asList(camera.previewSurface, camera.imageReader.getSurface());
            }
            else
            {
                surfaces = Arrays.asList(camera.previewSurface, camera.imageReader.getSurface(), camera.rawImageReader.getSurface());
            }

            // This is the wrapper's own thread, separate from the preview's handler thread; it is
            // created only if absent.
            if (camera.cameraThread == null)
            {
                camera.cameraThread = new HandlerThread("com.talbemex.capture.camera.Camera2Wrapper");
                camera.cameraThread.start();
                camera.cameraHandler = new Handler(camera.cameraThread.getLooper());
            }
            camera.cameraHandler.post(new CameraOpener(camera, surfaces, id));
        }
        else
        {
            camera.reportError(null, CameraController.CameraError.Error_Camera_Not_Available);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
    }
}
