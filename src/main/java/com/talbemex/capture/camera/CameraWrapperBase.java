/*
 * Shared base for the camera wrappers. It holds a weakly referenced controller for errors, a
 * synchronized list of readiness listeners, and the choice between Camera1 and the Camera2
 * wrapper. Accessors without a real body throw, and the subclasses override them.
 */
package com.talbemex.capture.camera;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;

import app.camera.CameraCallback;

import com.talbemex.dms.internal.SdkInitProvider;

import device.compat.DeviceEntry;
import device.compat.ProblemDevices;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraWrapperBase {
  public static CameraWrapperBase instance = null;

  public int focusState;

  public static Point defaultPreviewSize;
  /**
   * notifyError and getListener return quietly once this reference is cleared.
   */
  public WeakReference<CameraController> listenerRef;
  public Handler handler = null;
  public final List<CameraCallback> listeners =
      Collections.synchronizedList(new ArrayList<CameraCallback>());
  public SurfaceTexture surfaceTexture;

  /**
   * True when the Camera2 path should be used.
   */
  public static boolean shouldUseCamera2Api() {
    boolean use2API = false;
    // Camera2 is chosen only when the model passes the problem-device check and the tracker loads
    // cameras. When the tracker exists, a forceCamera1API file in the app's files directory skips
    // those checks and keeps Camera1.
    if (null == Camera2Wrapper.sensitivityTracker
        || !new File(SdkInitProvider.instance.context.getFilesDir().getPath()+"/forceCamera1API").exists()) {
      String mdl = Build.MODEL;
      int version = Build.VERSION.SDK_INT;
      boolean supported = true;
      for (DeviceEntry entry : ProblemDevices.devices) {
        if (mdl.contains(entry.name)) {
          // A value of -1 blocks the model on every SDK level; any other value blocks only that
          // level. Because matching uses contains, a name matches every model string containing
          // it.
          if (entry.value == -1 || entry.value == version) {
            supported = false;
            break;
          }
        }
      }

      if (supported && Camera2Wrapper.sensitivityTracker.loadCameras()) {
        use2API = true;
      }
    }

    return use2API;
  }

  public static boolean isCamera2ApiActive() {
    // Needs the active instance to be the Camera2 wrapper, and reruns every selection check on
    // each call.
    return instance instanceof Camera2Wrapper && shouldUseCamera2Api();
  }

  // Reports the error to the controller, if one is still attached.
  public void notifyError(CameraController.CameraError error) {
    if (null != listenerRef) {
      CameraController listener = listenerRef.get();
      if (null != listener) {
        listener.showError(error);
      }
    }
  }

  public void addListener(CameraCallback listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }


  public CameraController getListener() {
    CameraController listener = null;
    if (null != listenerRef) {
      listener = listenerRef.get();
    }
    return listener;
  }

  public int getDisplayOrientation() {
    throw null;
  }

  public Point getPreviewSize() { return defaultPreviewSize; }

  public boolean isFlashAvailable() {
    throw null;
  }

  public boolean isMirrored() {
    throw null;
  }

  public void setTorch(boolean isTorchOn) {
    throw null;
  }

  public void removeListener(CameraCallback listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public void triggerAutoFocus() {
    throw null;
  }
}
