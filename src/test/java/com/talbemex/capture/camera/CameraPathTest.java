/*
 * Runs the detector view's camera path on Robolectric's camera shadows: opening a preview,
 * delivering frames, picking between Camera1 and Camera2, reporting open errors, and torch and
 * autofocus requests. The wrapper singleton in CameraWrapperBase, the static Camera2 sensitivity
 * tracker and FrameExchanger are shared across tests, so setUp resets them and tearDown stops the
 * Camera1 worker thread. Work posted from the UI thread to the wrapper's worker and back only runs
 * once settle drives those loopers.
 */
package com.talbemex.capture.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.camera.FrameData;
import app.camera.FrameExchanger;
import app.camera.FrameListener;

/**
 * The camera path of the detector view on Robolectric's camera shadows: with no Camera2-capable
 * camera it runs on Camera1 (CameraWrapper and the CameraPreviewView2 base of the preview).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPathTest {

    /**
     * Robolectric's application, used as the Context for views, system services and the files
     * directory.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // These statics survive between tests, so each one is put back to its starting value here.
        CameraWrapperBase.instance = null;
        CameraWrapper.lastOrientation = -1;
        Camera2Wrapper.sensitivityTracker.cameras.clear();
        Camera2Wrapper.sensitivityTracker.cameraManager = null;
        Camera2Wrapper.sensitivityTracker.selectedIndex = -1;
        FrameExchanger.instance.reset();
        // Reports a camera feature and registers one back camera, id 0 and rotated 90 degrees, for
        // the Camera1 shadow to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() {
        // Only a CameraWrapper owns a worker thread, so only then is one quit, keeping one test's
        // looper thread out of the next.
        if (CameraWrapperBase.instance instanceof CameraWrapper) {
            ((CameraWrapper) CameraWrapperBase.instance).worker.quit();
        }
        CameraWrapperBase.instance = null;
    }

    /** The detector view's preview gets its surface; the start runs on the UI thread and the camera worker. */
    DMSDetectorView openPreview() {
        DMSDetectorView view = new DMSDetectorView(app, null);
        // A 480x640 surface becoming available is what starts the camera.
        view.cameraPreview.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        settle();
        return view;
    }

    /**
     * The main looper posts the start to the worker, and the worker posts its results back, hence
     * main, worker, main; this needs the current instance to be a CameraWrapper, or the cast
     * fails.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((CameraWrapper) CameraWrapperBase.instance).worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewFrameReachesTheFrameListener() throws Exception {
        DMSDetectorView view = openPreview();
        BlockingQueue<FrameData> frames = new LinkedBlockingQueue<>();
        view.cameraSource.frameListener = new FrameListener() {
            @Override
            public void onFrame(FrameData frame) {
                frames.add(frame);
            }
        };
        CameraWrapper wrapper = (CameraWrapper) CameraWrapperBase.instance;
        assertTrue(wrapper.previewing);
        Camera.Size size = wrapper.previewSize;
        // An NV21 frame is width*height*3/2 bytes; for example 640x480 gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];

        shadowOf(wrapper.camera).invokePreviewCallback(nv21);

        // The frame may arrive on another thread, so the queue waits up to five seconds instead of
        // reading once.
        FrameData frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        // The listener gets the same array that the camera delivered, not a copy.
        assertSame(nv21, frame.data);
        assertEquals(size.width, frame.width);
        assertEquals(size.height, frame.height);
        assertEquals(ImageFormat.YUV420, frame.format);
        view.cameraPreview.stopPreview();
        assertFalse(wrapper.previewing);
    }

    /**
     * Builds shadow characteristics that carry only the given hardware level.
     */
    static CameraCharacteristics camera(int hardwareLevel) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        return characteristics;
    }

    /** Camera2 needs a LIMITED/FULL camera, a model off the problem list and no forceCamera1API marker. */
    @Test
    public void cameraApiChoice() throws Exception {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // With only a LEGACY camera, Camera2 is refused, and a Camera2 request falls back to
        // CameraWrapper.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY));
        assertFalse(CameraWrapperBase.shouldUseCamera2Api());
        new CameraController(CameraController.CameraApi.Camera2, null, null, null, null, null, null, null);
        assertTrue(CameraWrapperBase.instance instanceof CameraWrapper);
        ((CameraWrapper) CameraWrapperBase.instance).worker.quit();

        CameraWrapperBase.instance = null;
        // The singleton and the tracker's camera list are emptied before camera 1 is added, so the
        // next controller chooses again.
        Camera2Wrapper.sensitivityTracker.cameras.clear();
        CameraCharacteristics full = camera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // A FULL camera with an ISO range of 100 to 3200; 70% of 3200 is 2240.
        shadowOf(full).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadowOf(manager).addCamera("1", full);
        assertTrue(CameraWrapperBase.shouldUseCamera2Api());
        new CameraController(CameraController.CameraApi.Camera2, null, null, null, null, null, null, null);
        assertTrue(CameraWrapperBase.instance instanceof Camera2Wrapper);
        assertTrue(CameraWrapperBase.isCamera2ApiActive());
        // The default limit of 70% caps the ISO at 2240.
        Camera2Wrapper.sensitivityTracker.selectedIndex = 1;
        // 2240 sits exactly on the cap and passes, while 3000 is above it.
        assertTrue(Camera2Wrapper.sensitivityTracker.isIsoAllowed(2240));
        assertFalse(Camera2Wrapper.sensitivityTracker.isIsoAllowed(3000));
        // An explicit Camera1 request gets CameraWrapper even with a Camera2-capable camera
        // present.
        new CameraController(CameraController.CameraApi.Camera1, null, null, null, null, null, null, null);
        assertTrue(CameraWrapperBase.instance instanceof CameraWrapper);

        String model = android.os.Build.MODEL;
        // The model is put back afterwards because ShadowBuild state would otherwise leak into
        // later assertions.
        ShadowBuild.setModel("LG-H950");
        assertFalse(CameraWrapperBase.shouldUseCamera2Api());
        ShadowBuild.setModel(model);

        // The marker file alone turns Camera2 off, even with the FULL camera and the original
        // model back in place.
        assertTrue(new File(app.getFilesDir(), "forceCamera1API").createNewFile());
        assertFalse(CameraWrapperBase.shouldUseCamera2Api());
    }

    /** A camera that can't be opened reaches the detector's error notifier, or without a listener the dialog activity. */
    @Test
    public void cameraErrorGoesToTheListenerOrTheDialog() {
        // With no camera feature the open fails.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        DMSDetectorView view = new DMSDetectorView(app, null);
        List<String> shown = new ArrayList<>();
        // The listener records each error as "type: message".
        view.previewController.listener = (type, message) -> shown.add(type + ": " + message);
        // The source is joined to the view's own event listener, so its errors reach the
        // previewController listener above.
        view.cameraSource.listener = view.cameraEventListener;
        view.cameraPreview.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        settle();
        assertEquals(1, shown.size());
        assertEquals("Unexpected_Camera_Error: " + app.getString(R.string.error_dis_text_camera_configuration_exception), shown.get(0));
        // While a listener handles the error, no dialog activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the listener removed, the same failure starts AlertDialogActivity, passing the
        // error's ordinal as the ErrorCode extra.
        view.cameraSource.listener = null;
        view.cameraPreview.requestStart();
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CameraController.CameraError.Error_No_Cameras_Available.ordinal(), started.getIntExtra("ErrorCode", -1));

        // Creating the activity shows the dialog, and its positive button finishes the activity.
        AlertDialogActivity activity = Robolectric.buildActivity(AlertDialogActivity.class, started).create().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_camera_text_no_camera), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Torch and autofocus requests go through the wrapper to the open camera. */
    @Test
    public void torchAndAutofocusReachTheCamera() {
        openPreview();
        CameraWrapper wrapper = (CameraWrapper) CameraWrapperBase.instance;

        // Both requests run on the worker, so each needs a settle before the camera shadow
        // reflects it.
        wrapper.triggerAutoFocus();
        settle();
        assertTrue(shadowOf(wrapper.camera).hasRequestedAutoFocus());

        wrapper.setTorch(true);
        settle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, wrapper.camera.getParameters().getFlashMode());
        wrapper.setTorch(false);
        settle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, wrapper.camera.getParameters().getFlashMode());
    }

    /** On Camera2 a start after the surface's open closes that open first, so the preview listens once. */
    @Test
    public void camera2StartClosesTheEarlierOpen() {
        // One FULL front camera makes Camera2 the chosen path, so the wrapper is a Camera2Wrapper
        // and only the main looper is idled.
        CameraCharacteristics front = camera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", front);
        DMSDetectorView view = new DMSDetectorView(app, null);
        view.cameraPreview.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // The screen-on broadcast starts the camera a second time after the surface's own start.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The preview callback appears once in the wrapper's listeners, so the second start did
        // not register it again.
        assertEquals(1, Collections.frequency(CameraWrapperBase.instance.listeners, view.cameraPreview.cameraCallback));
    }
}
