/*
 * Lists the system cameras through the camera2 service, records each one's capabilities in a
 * CameraDescriptor, and picks the first usable back-facing camera. initialize runs loadCameras,
 * which fills the list once and checks that at least one camera is usable, and then
 * selectUsableCamera, which configures every descriptor against the preview surface and sets
 * selectedIndex. A back camera that cannot output to the surface raises
 * UnsupportedOperationException, which initialize turns into a marker file and an app restart. The
 * selected descriptor then answers later queries such as its id and whether an ISO is within the
 * sensitivity limit.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Defines a class to choose from available system cameras.
 * Enumerates the camera's capabilities as {@link CameraDescriptor} objects.
 */
public class CameraSelector
    {
    /**
     * Enumerated by loadCameras while empty; CameraPreview.closeCamera clears it together with
     * selectedIndex, so the index always points into this same list.
     */
    public final List<CameraDescriptor> cameras = new ArrayList<>();
    public int outputFormat;
    /**
     * -1 means no camera is selected; getSelectedCamera also bounds-checks it against the list.
     */
    public int selectedIndex = -1;

    /**
     * Constructor
     */
    public CameraSelector(int outputFormat)
        {
        // This table is local and is dropped when the constructor returns; only outputFormat is
        // kept.
        SparseIntArray speed_index = new SparseIntArray();
        speed_index.append(Surface.ROTATION_0, 0);
        speed_index.append(Surface.ROTATION_90, 90);
        speed_index.append(Surface.ROTATION_180, 180);
        speed_index.append(Surface.ROTATION_270, 270);

        this.outputFormat = outputFormat;
        }

    /**
     * Fetched lazily by loadCameras and kept for later calls.
     */
    public CameraManager cameraManager = null;

    /**
     * Performs initial setup
     * @param surface drawable surface for camera frames
     * @return whether initialization was successful
     */
    public boolean initialize(Surface surface)
        {
        //
        // Check for high-level API
        //
        if (!loadCameras())
            return false;

        boolean result = true;
        try
            {
            // Errors other than the surface case come back as a value and are forwarded to the
            // shared wrapper instance when there is one.
            CameraController.CameraError err = selectUsableCamera(surface);
            if (CameraController.CameraError.None != err)
                {
                Camera2Wrapper wrapper = (Camera2Wrapper) CameraWrapper.instance;
                if (null != wrapper)
                    wrapper.reportError(null, err);
                }

            // Success depends only on whether a camera was selected, not on the error reported
            // above.
            result = (-1 != selectedIndex);
            }
        catch (UnsupportedOperationException ex)
            {
            // the back camera can't output to the surface: mark that the Camera1 API must be used
            // and restart the app
            File forceCamera1File = new File (SdkInitProvider.instance.context.getFilesDir().getPath() + "/forceCamera1API");
            forceCamera1File.setWritable(true);
            try
                {
                forceCamera1File.createNewFile();

                Context context = SdkInitProvider.instance.context;
                PackageManager pm = context.getPackageManager();
                Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The launch intent is started before the process is killed, so the app comes back
                // in a new process.
                context.startActivity(mStartActivity);

                // and finally, kill the current process
                Process.killProcess(Process.myPid());
                }
            catch (IOException e2)
                {
                // If the marker file cannot be created, the app is not restarted and initialize
                // just returns false.
                Log.i("com.talbemex.capture.camera.e", "Failed to create forceCamera1API");
                }
            result = false;
            }

        return result;
        }

    /**
     * Configures every descriptor first, so lensFacing and surfaceSupported are filled in before
     * the selection loop reads them; descriptors that are not usable keep their defaults.
     */
    public final CameraController.CameraError selectUsableCamera(Surface surface)
        {
        try
            {
            //
            // Configure all cameras for general use
            //
            for (CameraDescriptor hw : cameras)
                CameraDescriptor.configure(hw, surface);

            //
            // Select from available cameras for our use.
            //
            for (int i = 0; i < cameras.size(); ++i)
                {
                CameraDescriptor hw = cameras.get(i);

                if (hw.isUsable())
                    {
                    // Only back-facing cameras are eligible, and the first usable one in list
                    // order ends the loop, so a later back camera is never chosen.
                    if (hw.lensFacing == CameraCharacteristics.LENS_FACING_BACK)
                        {
                        // Throws instead of trying another camera, so one unsupported back camera
                        // ends the search.
                        if (!hw.surfaceSupported)
                            throw new UnsupportedOperationException();
                        selectedIndex = i;
                        break;
                        }
                    }
                }
            }
        catch (Exception ex)
            {
            // The surface case is rethrown for initialize to handle; any other exception becomes
            // Error_Access_Exception and leaves selectedIndex as it was.
            if (ex instanceof UnsupportedOperationException)
                throw ex;
            return CameraController.CameraError.Error_Access_Exception;
            }

        return CameraController.CameraError.None;
        }

    public boolean isIsoAllowed(int iso)
        {
        // The check applies only when a sensitivity limit is set; with no limit, or no known
        // maximum, every ISO is allowed.
        if (Camera2Wrapper.sensitivityLimit > 0)
            {
            CameraDescriptor hw = getSelectedCamera();
            // maxIso was already scaled by the limit when the descriptor was built, so it is
            // compared directly.
            boolean hasMaxIso = (null != hw && hw.maxIso != null);
            // Only ISOs above the limited maximum are refused, so with a range of 100 to 3200 and a
            // limit of 70 an ISO of 2240 is allowed and 2241 is refused.
            if (hasMaxIso && iso > hw.maxIso)
                return false;
            }

        return true;
        }

    @Nullable
    public final CameraDescriptor getSelectedCamera()
        {
        // Returns null when selectedIndex is -1 or past the end of the list.
        return (-1 != selectedIndex && selectedIndex < cameras.size()) ? cameras.get(selectedIndex) : null;
        }

    @Nullable
    public String getSelectedCameraId()
        {
        CameraDescriptor hw = getSelectedCamera();
        return (null != hw) ? hw.cameraId : null;
        }

    public boolean loadCameras()
        {
        if (null == cameraManager)
            cameraManager = (CameraManager) SdkInitProvider.instance.context.getSystemService(Context.CAMERA_SERVICE);

        boolean v = false;
        if (null != cameraManager)
            {
            try
                {
                // Descriptors are built only while the list is empty, so repeated calls reuse the
                // first enumeration.
                if (cameras.isEmpty())
                    {
                    for (String cam_id : cameraManager.getCameraIdList())
                        cameras.add(new CameraDescriptor(cameraManager, cam_id));
                    }

                // True as soon as any camera is usable; a list holding only LEGACY cameras gives
                // false.
                for (CameraDescriptor hw : cameras)
                    {
                    if (hw.isUsable())
                        {
                        v = true;
                        break;
                        }
                    }
                }
            catch (CameraAccessException e)
                {
                }
            }
        else
            {
            // Without a camera service the list stays untouched and the result is false.
            Camera2Wrapper wrapper = (Camera2Wrapper) CameraWrapper.instance;
            if (null != wrapper)
                wrapper.reportError(null, CameraController.CameraError.Error_Camera_Not_Available);
            }

        return v;
        }

    /**
     * Orders sizes by pixel area.
     */
    public static class SizeComparator implements Comparator
        {
        @Override
        public int compare(Object o1, Object o2)
            {
            Size left = (Size) o1;
            Size right = (Size) o2;
            // Products are computed as long so large sizes cannot overflow int, and signum limits
            // the result to -1, 0 or 1; for example, 1920x1080 against 1280x720 gives 2073600 -
            // 921600 > 0, so 1.
            return Long.signum((long) left.getWidth() * left.getHeight() - (long) right.getWidth() * right.getHeight());
            }
        }

    /**
     * Capabilities of one system camera.
     */
    public static class CameraDescriptor
        {
        @NonNull
        public final String cameraId;
        @Nullable
        public CameraCharacteristics characteristics;
        /**
         * Defaults to LEVEL LEGACY when the level is missing, and isUsable rejects that level.
         */
        public int hardwareLevel;
        public int sensorOrientation;
        /**
         * Null when the sensitivity range is missing or reading the characteristics fails.
         */
        public Integer maxIso;
        public Range<Integer> sensitivityRange;
        public boolean flashAvailable;
        public boolean hasEdgeModeOff;
        public int lensFacing;
        /**
         * Set by configure; stays false until then and for cameras that are not usable.
         */
        public boolean surfaceSupported;

        public CameraDescriptor(@NonNull CameraManager cameraManager, @NonNull String cameraId)
            {
            this.cameraId = cameraId;
            try
                {
                characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer level = (null != characteristics) ? characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) : null;
                hardwareLevel = (null != level) ? level : CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;

                sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                // The limit is a percentage read once at construction, and the float product is
                // truncated: an upper bound of 6400 with a limit of 50 gives 3200, and with no
                // limit maxIso is 6400.
                if (null != sensitivityRange)
                    maxIso = (0 < Camera2Wrapper.sensitivityLimit) ? (int) ((float) sensitivityRange.getUpper() * Camera2Wrapper.sensitivityLimit / 100.0f) : sensitivityRange.getUpper();
                }
            catch (CameraAccessException e)
                {
                // Without characteristics the camera counts as LEGACY, like a missing level.
                hardwareLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                e.printStackTrace();
                }
            }

        public boolean isUsable()
            {
            // LIMITED and FULL count as usable, and LEVEL_3 does too on API 24 and later; LEGACY
            // and any other level do not.
            return (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                    || (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                    || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3));
            }

        // called once at initialize
        public static void configure(CameraDescriptor hw, Surface surface)
            {
            // Cameras that are not usable are skipped entirely, so their lensFacing stays 0 and
            // surfaceSupported stays false.
            if (hw.isUsable())
                {
                StreamConfigurationMap s_configs = hw.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // Missing flash information counts as no flash.
                hw.flashAvailable = (null != hw.characteristics && hw.characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null) ? hw.characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : false;

                hw.hasEdgeModeOff = false;
                // Any failure while reading the edge modes is swallowed and leaves hasEdgeModeOff
                // false.
                try
                    {
                    int[] edgeModes = null != hw.characteristics ? hw.characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES) : null;
                    if (null != edgeModes)
                        {
                        for (int m : edgeModes)
                            {
                            if (m == CameraCharacteristics.EDGE_MODE_OFF)
                                {
                                hw.hasEdgeModeOff = true;
                                break;
                                }
                            }
                        }
                    }
                catch (Exception ex)
                    {
                    }

                // A missing sensor orientation defaults to 0 degrees.
                if (null != hw.characteristics && hw.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) != null)
                    hw.sensorOrientation = hw.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                else
                    hw.sensorOrientation = 0;

                // A missing value becomes 0, which equals LENS_FACING_FRONT, so such a camera is
                // never picked as the back camera.
                hw.lensFacing = (null != hw.characteristics && hw.characteristics.get(CameraCharacteristics.LENS_FACING) != null) ? hw.characteristics.get(CameraCharacteristics.LENS_FACING) : 0;

                // check for surface compatibility here!
                try
                    {
                    // Needs both a stream map and a surface; with a null surface no camera is
                    // supported, which makes a usable back camera throw in selectUsableCamera.
                    hw.surfaceSupported = null != s_configs && null != surface && s_configs.isOutputSupportedFor(surface);
                    }
                catch (UnsupportedOperationException ex)
                    {
                    Log.i("com.talbemex.capture.camera.e", "Device does not implement isOutputSupportedFor()");
                    hw.surfaceSupported = false;
                    }
                }
            }
        }
    }
