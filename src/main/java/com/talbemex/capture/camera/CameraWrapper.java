/*
 * Drives the legacy android.hardware.Camera through one background HandlerThread, so every camera
 * operation runs on that thread in posting order. Public calls post integer codes to the
 * CameraWorker. Its Handler turns each code into a second set of codes and passes them to
 * dispatch, a state machine with states 0 closed, 1 opened with preview stopped, and 2 previewing.
 * Messages posted before the worker's looper exists are held in a queue and replayed once the
 * handler is created. The worker writes the cached parameters, preview size and flash support, and
 * other threads read them through the public getters.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.camera.CameraCallback;
import app.camera.PreviewFrameCallback;

import com.talbemex.dms.internal.SdkInitProvider;

import device.compat.DeviceNameList;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback {
  /**
   * The facing constant is used directly as the camera id for Camera.open, getCameraInfo and the
   * controller's parameter adjuster.
   */
  private static final int CAMERA_ID = Camera.CameraInfo.CAMERA_FACING_BACK;

  /**
   * Shared by all instances. -1 means no orientation has been applied, so the next
   * updateDisplayOrientation always calls setDisplayOrientation. It is reset to -1 on every
   * release path.
   */
  public static int lastOrientation = -1;

  public CameraWrapper.CameraWorker worker;

  /**
   * Set when a torch change is requested and cleared only by a successful applyFlashMode or by
   * stopping preview. A request made while the camera is closed is therefore applied at the next
   * start preview.
   */
  public boolean flashPending;
  public boolean torchEnabled;
  /**
   * Marks an auto-mode focus started by dispatch code 5, telling onAutoFocus to restore
   * previousFocusMode and focus once more.
   */
  public boolean autoFocusPending;
  public boolean autoFocusSupported;
  public boolean flashAvailable;

  /**
   * Until an open finishes configuring, isFlashAvailable derives support from the cached
   * parameters instead of reading flashAvailable.
   */
  public boolean parametersReady;

  public Camera camera;
  public PixelFormat pixelFormat;
  public Camera.Size previewSize;
  public boolean previewing;
  public final PreviewFrameCallback previewCallback;

  /**
   * Last parameters read from or written to the camera, or null while it is closed. The worker
   * writes it; getPreviewSize and isFlashAvailable read it from other threads.
   */
  public Camera.Parameters parameters;
  public String previousFocusMode;

  /**
   * Records the wanted state and marks it pending before applying it. If the camera is closed or
   * its parameters can't be read, the request survives until start preview calls applyFlashMode
   * again.
   */
  public static void setTorchState(CameraWrapper wrapper, boolean newState) {
    wrapper.torchEnabled = newState;
    wrapper.flashPending = true;
    wrapper.applyFlashMode();
  }

  public CameraWrapper() {
    flashPending = false;
    torchEnabled = false;
    autoFocusPending = false;
    autoFocusSupported = false;

    parametersReady = false;
    pixelFormat = null;
    camera = null;
    previewing = false;
    previewCallback = new PreviewFrameCallback();

    focusState = 3;

    // Start thread to host our handler
    worker = new CameraWorker(this);
    // The handler is created asynchronously once the thread's looper is ready. Calls made before
    // that are queued by postMessage.
    worker.start();
  }

  @Override
  public int getDisplayOrientation() {
    return lastOrientation;
  }

  @Override
  public Point getPreviewSize() {
    // Read once, because the worker clears the field when it releases the camera.
    Camera.Parameters parameters = this.parameters;
    if (null == parameters)
      return null;
    return new Point(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
  }

  @Override
  public boolean isFlashAvailable() {
    // Before the first open completes, support comes from any cached parameters; afterwards the
    // flag stored during open is returned.
    boolean flashAvailable = this.flashAvailable;
    if (!parametersReady && null != parameters)
      flashAvailable = supportsTorch(parameters);
    return flashAvailable;
  }

  @Override
  public boolean isMirrored() {
    return false;
  }

  @Override
  public void setTorch(boolean isTorchOn) {
    // Code 11 becomes dispatch code 6, which sets the torch in every state.
    worker.postMessage(11/*SET_TORCH*/, isTorchOn);
  }

  @Override
  public void triggerAutoFocus() {
    // Code 10 becomes dispatch code 5, the auto-mode focus, which acts only while previewing and
    // is dropped in other states.
    worker.postMessage(10/*TRIGGER_AUTO_FOCUS*/, null);
  }

  public void releaseCamera() {   // blocks the calling thread until the worker thread has handled the release
    Semaphore s = new Semaphore(0);
    // Drop pending start-preview and open requests.
    try {
      // Removes queued start-preview (1) and open (4) messages so they can't run after the
      // release. If the worker's handler doesn't exist yet, the resulting NullPointerException is
      // caught and printed.
      worker.handler.removeMessages(1);
      worker.handler.removeMessages(4);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    worker.postMessage(7/*RELEASE*/, s);
    try {
      // Waits until the worker releases the semaphore, either after closing the camera or through
      // the fallback at the end of dispatch.
      s.acquire();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public static class CameraWorker extends HandlerThread {

    public Handler handler;

    public final CameraWrapper camera;

    /**
     * 0 closed, 1 opened with preview stopped, 2 previewing. It is read and changed only inside
     * dispatch, on the worker thread.
     */
    public int state;
    /**
     * One-permit lock that orders postMessage against handler creation and the replay of queued
     * messages.
     */
    public final Semaphore queueLock;
    public final ConcurrentLinkedQueue<CameraWrapper.PendingMessage> pendingMessages;

    public CameraWorker(CameraWrapper camera) {
      super("CameraWorkerThread");
      this.camera = camera;
      this.state = 0;
      this.queueLock = new Semaphore(1);
      this.pendingMessages = new ConcurrentLinkedQueue<>();
    }

    /**
     * Runs one operation on the worker thread. what is a dispatch code, not a handler code, and
     * whom is its payload. Codes not listed for the current state are ignored, apart from the
     * release-semaphore fallback at the end.
     */
    public static void dispatch(CameraWorker worker, int what, Object whom) {
      boolean handled = false;
      switch (worker.state) {
        case 0: // closed

          switch (what) {
            case 0: // open

              if (null == whom)
                break;

              PreviewTarget target = (PreviewTarget) whom;
              SurfaceTexture surfaceTexture = target.surfaceTexture;

              // A camera that is already held only moves the state to 1; it is not reopened.
              if (null != worker.camera.camera) {
                Log.e("CameraWrapper", "Attempting to open camera that is already open.");
                worker.state = 1;
                break;
              }

              worker.camera.handler = null;

              boolean cameraAcquired = false;
              Context ctx = SdkInitProvider.instance.context;
              if (ctx.getPackageManager().hasSystemFeature(
                      PackageManager.FEATURE_CAMERA_ANY)) {
                // Open camera 0, retrying up to three times.
                int nattempts = 0;
                final int backoffms = 1000;
                // Up to three tries, sleeping 1000 ms after each failure, so a busy camera can
                // hold the worker about three seconds before the error is reported. Without any
                // camera feature the loop is skipped and the open fails at once.
                while (nattempts < 3) {

                  try {
                    // An exception from Camera.open is swallowed; the null camera left behind
                    // triggers the next try.
                    worker.camera.camera = Camera.open(CAMERA_ID);
                  } catch (Exception ex) {
                  }

                  if (null != worker.camera.camera) {
                    cameraAcquired = true;
                    break;
                  } else {
                    try {
                      Thread.sleep(backoffms);
                    } catch (InterruptedException e1) {
                    }
                    nattempts++;
                  }
                }
              }

              if (!cameraAcquired) {
                Log.e("CameraWrapper", "Couldn't acquire camera");
                worker.camera.flashAvailable = false;
                worker.camera.notifyError(CameraController.CameraError.Error_No_Cameras_Available);
                break;
              }

              {
                Camera.Parameters params = null;
                try {
                  // The controller may rewrite the parameters before they are applied. Any
                  // exception here, including a cleared or absent controller reference, releases
                  // the camera and leaves the state closed.
                  params = (Camera.Parameters) worker.camera.listenerRef.get().adjustParameters(CAMERA_ID, worker.camera.camera.getParameters());
                } catch (Exception e) {
                  Log.e("CameraWrapper", "Error getting camera parameters");
                  worker.camera.notifyError(CameraController.CameraError.Error_Configuration_Failed);
                  worker.camera.camera.release();
                  worker.camera.camera = null;
                  break;
                }

                // The check reads the camera's current parameters through getParameters, not
                // params.
                if (worker.camera.isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                  params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                worker.camera.pixelFormat = new PixelFormat();
                // Filled from the preview format so that its bitsPerPixel can size the callback
                // buffers later.
                PixelFormat.getPixelFormatInfo(params.getPreviewFormat(), worker.camera.pixelFormat);

                try {
                  worker.camera.camera.setParameters(params);
                } catch (Exception ex) {
                  Log.e("CameraWrapper", "Exception while setting camera parameters, params: " + params.flatten(), ex);
                  worker.camera.notifyError(CameraController.CameraError.Error_Configuration_Failed);
                  worker.camera.camera.release();
                  worker.camera.camera = null;
                  worker.camera.parameters = null;
                  break;
                }

                // Ignore any exception from the denoise setting.
                try {
                  params.set("denoise", "denoise-off");
                  worker.camera.camera.setParameters(params);
                } catch (Throwable t) {
                  Log.e("CameraWrapper", "Exception while setting denoise parameter, ignoring the exception & continuing", t);
                }

                // lastOrientation may be -1 here, so orientation is applied at least once after
                // each open.
                worker.camera.updateDisplayOrientation();

                try {
                  worker.camera.camera.stopPreview();
                  worker.camera.camera.setPreviewTexture(surfaceTexture);
                } catch (IOException ex) {
                  // Reports the error only if this texture is still the wrapper's current one. A
                  // failure on a texture that has since been replaced is dropped quietly. Either
                  // way the camera is released, so the next open starts afresh.
                  if (worker.camera.surfaceTexture == surfaceTexture) {
                    worker.camera.notifyError(CameraController.CameraError.Error_IO_Exception);
                    ex.printStackTrace();
                  }
                  worker.camera.camera.release();
                  worker.camera.camera = null;
                  lastOrientation = -1;
                  worker.camera.parameters = null;
                  break;
                }

                // Re-reads from the driver so the cached preview size, focus and flash data
                // reflect what it accepted, including denoise if that succeeded.
                params = worker.camera.getParameters();
                params.getPreviewFormat();
                worker.camera.previewSize = params.getPreviewSize();
                worker.camera.autoFocusSupported = worker.camera.isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
                worker.camera.flashAvailable = worker.camera.supportsTorch(params);
                // Marks configuration as finished; from here isFlashAvailable returns the stored
                // flag.
                worker.camera.parametersReady = true;
                worker.camera.parameters = params;

                // Notify all listeners that the camera is ready.
                synchronized (worker.camera.listeners) {
                  for (CameraCallback lt: worker.camera.listeners) {
                    try {
                      lt.onCallback();
                    } catch (Exception e) {
                      // Safe to ignore.
                    }
                  }
                }

                // The state reaches 1 only when the open completes. Each failure path above leaves
                // it at 0, so a later open can retry.
                worker.state = 1;
              }

              break;

            case 6: // set torch
              if (null == whom)
                break;
              setTorchState(worker.camera, (Boolean)whom);
              break;

            default:
              break;
          }

          break;
        case 1: // stopped preview

          switch (what) {
            // Release is handled only in this state. In states 0 and 2 the semaphore is released
            // by the fallback after the switch.
            case 8: // release camera
              if (null == whom)
                break;

              {
                CameraWrapper wrapper = worker.camera;
                Semaphore s = (Semaphore)whom;

                if (null != wrapper.camera) {
                  try {
                    // A failure to cancel auto focus is printed and the release continues.
                    wrapper.camera.cancelAutoFocus();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  wrapper.camera.release();
                  wrapper.camera = null;
                  lastOrientation = -1;
                  wrapper.parameters = null;
                  s.release();
                }

                worker.state = 0;
                // Stops the fallback after the switch from releasing the semaphore again.
                handled = true;
              }
              break;

            case 1: // start preview
              // Skips the start when no camera is held or preview already runs, but the state
              // still becomes 2.
              if (worker.camera.camera != null && !worker.camera.previewing) {
                try {
                  worker.camera.camera.startPreview();
                  worker.camera.previewing = true;
                  // Applies a torch request made while preview was stopped.
                  if (worker.camera.flashPending) {
                    worker.camera.applyFlashMode();
                  }
                } catch (RuntimeException ex) {
                  // A start failure is reported as an IO error; the state still moves to 2 below.
                  worker.camera.notifyError(CameraController.CameraError.Error_IO_Exception);
                  ex.printStackTrace();
                }
              }

              worker.state = 2;
              break;

            case 6: // set torch
              if (null == whom)
                break;
              setTorchState(worker.camera, (Boolean)whom);
              break;

            case 2: // update display orientation
              if (null == whom)
                break;
              worker.camera.updateDisplayOrientation();
              break;

            default:
              break;
          }

          break;
        case 2: // started preview

          switch (what) {
            case 7: // stop preview
              {
                CameraWrapper wrapper = worker.camera;

                if (null != wrapper.camera && wrapper.previewing) {
                  try {
                    wrapper.camera.cancelAutoFocus();
                  } catch (Exception e) {
                    //NOP
                  }
                  wrapper.camera.stopPreview();
                  // Removes the frame callback and clears torch and pending flags. A torch wanted
                  // after the next start must be requested again.
                  wrapper.camera.setPreviewCallback(null);
                  wrapper.previewing = false;
                  wrapper.torchEnabled = false;
                  wrapper.flashPending = false;
                }

                worker.state = 1;
              }
              break;

            case 3: // install the preview callback with up to three buffers
              {
                CameraWrapper wrapper = worker.camera;

                if (null != wrapper.camera && wrapper.previewing) {
                  Camera.Size size = wrapper.previewSize;
                  if (null == size)
                    break;
                  PreviewFrameCallback.previewSize.size = size;
                  // Bytes in one frame are width × height × bitsPerPixel / 8. For example, 640×480
                  // at 12 bits gives 307200 × 12 / 8 = 460800 bytes.
                  int bufferSize = wrapper.previewSize.width * wrapper.previewSize.height * wrapper.pixelFormat.bitsPerPixel / 8;
                  int buffers = 0;
                  for (int n = 0; n < 3; n++) {
                    byte[] buffer;
                    try {
                      buffer = new byte[bufferSize];
                    } catch (OutOfMemoryError e) {
                      System.gc();
                      buffer = null;
                    }
                    if (buffer != null) {
                      wrapper.camera.addCallbackBuffer(buffer);
                      buffers++;
                    }
                  }
                  // With at least one buffer, frames arrive in the queued buffers. With none, the
                  // plain preview callback is used instead.
                  if (buffers != 0)
                    wrapper.camera.setPreviewCallbackWithBuffer(wrapper.previewCallback);
                  else
                    wrapper.camera.setPreviewCallback(wrapper.previewCallback);
                }
              }
              break;

            case 6: // set torch
              if (null == whom)
                break;
              setTorchState(worker.camera, (Boolean)whom);
              break;

            case 4: // trigger auto focus
              try {
                if (worker.camera.autoFocusSupported && worker.camera.camera != null) {
                  // Cancels any running focus so autoFocus starts a fresh cycle in the current
                  // focus mode.
                  worker.camera.camera.cancelAutoFocus();
                  worker.camera.camera.autoFocus(worker.camera);
                }
              } catch (Exception e) {
                Log.e("CameraWrapper", "CameraWrapper.TriggerAutoFocus", e);
              }
              break;

            case 5: // trigger auto focus in auto mode, restoring the previous focus mode afterwards
              try {
                if (worker.camera.autoFocusSupported && worker.camera.camera != null) {
                  worker.camera.camera.cancelAutoFocus();
                  // Set before autoFocus so the callback knows to restore the mode.
                  // previousFocusMode is taken from freshly fetched parameters.
                  worker.camera.autoFocusPending = true;
                  worker.camera.parameters = worker.camera.camera.getParameters();
                  worker.camera.previousFocusMode = worker.camera.parameters.getFocusMode();
                  worker.camera.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                  worker.camera.camera.autoFocus(worker.camera);
                }
              } catch (Exception e) {
                Log.e("CameraWrapper", "CameraWrapper.TriggerAutoFocus", e);
              }
              break;

            case 2: // update display orientation
              if (null == whom)
                break;
              worker.camera.updateDisplayOrientation();
              break;

            default:
              break;
          }

          break;
        default:
          break;
      }
      // Releases the semaphore of a release request that the current state's switch didn't handle,
      // unblocking releaseCamera.
      if (!handled && what == 8) {
        Semaphore s = (Semaphore)whom;
        if (null != s) {
          s.release();
        }
      }
    }

    /**
     * Sends straight to the handler once it exists; before that, the message is stored in
     * pendingMessages. Holding the lock keeps the check and the add atomic against the drain in
     * onLooperPrepared. An interrupt while waiting for the lock drops the message.
     */
    public final void postMessage(int what, Object whom) {
      try {
        queueLock.acquire();
        if (null != handler)
          handler.obtainMessage(what, whom).sendToTarget();
        else
          pendingMessages.add(new CameraWrapper.PendingMessage(what, whom));
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        queueLock.release();
      }
    }

    @Override
    public void onLooperPrepared() {
      super.onLooperPrepared();

      try {
        queueLock.acquire();

        // Maps public codes to dispatch codes; for example, 4 (open) becomes 0 and 7 (release)
        // becomes 8.
        handler = new Handler(getLooper()) {
          @Override
          public void handleMessage(Message message) {
            switch (message.what) {
              case 1: // start preview
                dispatch(CameraWorker.this, 1, null);
                break;

              case 2: // stop preview
                dispatch(CameraWorker.this, 7, null);
                break;

              case 3: // update display orientation
                dispatch(CameraWorker.this, 2, null);
                break;

              case 4: // open camera
                dispatch(CameraWorker.this, 0, (PreviewTarget)message.obj);
                break;

              case 7: // release camera
                dispatch(CameraWorker.this, 8, message.obj);
                break;

              case 8: // install preview callback
                dispatch(CameraWorker.this, 3, null);
                break;

              case 9: // trigger auto focus
                dispatch(CameraWorker.this, 4, null);
                break;

              case 10: // trigger auto focus in auto mode
                dispatch(CameraWorker.this, 5, null);
                break;

              case 11: // set torch
                dispatch(CameraWorker.this, 6, message.obj);
                break;

              default:
                // Unknown codes are passed back to the standard Handler handling.
                super.handleMessage(message);
            }
          }
        };

        // Replays earlier posts in arrival order while still holding the lock, so new posts wait
        // and land behind them.
        while (true) {
          CameraWrapper.PendingMessage pending = pendingMessages.poll();
          if (null == pending)
            break;
          handler.obtainMessage(pending.what, pending.payload).sendToTarget();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        queueLock.release();
      }
    }
  }

  /**
   * One message posted before the worker's handler existed.
   */
  public static class PendingMessage {
    public final int what;
    public final Object payload;

    public PendingMessage(int what, Object payload) {
      this.what = what;
      this.payload = payload;
    }
  }

  /**
   * Payload of an open request; dispatch reads only surfaceTexture.
   */
  public static class PreviewTarget {
    public SurfaceTexture surfaceTexture;

    public PreviewTarget() {
    }

    public PreviewTarget(CameraWrapper wrapper) {
    }
  }

  public final boolean supportsTorch(Camera.Parameters params) {
    // Check if flash is available.
    boolean flashAvailable;
    try {
      // A null mode list counts as no torch, as does any exception while reading it.
      List<String> availableModes = params.getSupportedFlashModes();
      flashAvailable = availableModes != null && availableModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    } catch (Exception ex) {
      flashAvailable = false;
    }
    // Devices on this list are treated as having no torch.
    if (flashAvailable) {
      // Models found in the list by exact Build.MODEL match are reported as having no torch, even
      // when the driver lists it.
      flashAvailable = !DeviceNameList.deviceNames.contains(Build.MODEL);
    }
    return flashAvailable;
  }

  /**
   * Applies the back camera's sensor orientation as the display orientation. With degrees at 0, a
   * sensor orientation of 90 gives (90 - 0 + 360) % 360 = 90. setDisplayOrientation is called only
   * when the value changes or after a release reset it to -1.
   */
  public final void updateDisplayOrientation() {
    if (null == camera)
      return;

    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(CAMERA_ID, info);
    int degrees = 0;

    int result = (info.orientation - degrees + 360) % 360;

    if (lastOrientation == -1 || result != lastOrientation) {
      camera.setDisplayOrientation(result);
      lastOrientation = result;
    }
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    try {
      if (this.camera != null) {
        this.camera.cancelAutoFocus();
        if (autoFocusPending) {
          autoFocusPending = false;
          setFocusMode(previousFocusMode);
          this.camera.autoFocus(this);
        }
      }
    } catch (Exception e) {
      Log.e("CameraWrapper", "CameraWrapper.onAutoFocus", e);
    }
  }

  /**
   * Writes torch or off into freshly read parameters, but only while a change is pending.
   * flashPending stays set if the camera is closed, the read fails or setParameters throws, so
   * start preview retries it.
   */
  public final void applyFlashMode() {
    if (flashPending) {
      try {
        if (camera != null) {
          Camera.Parameters parameters = getParameters();
          if (parameters != null) {
            if (torchEnabled)
              parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else
              parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            if (handler != null)
              handler.sendEmptyMessage(100);
            flashPending = false;
            this.parameters = parameters;
          }
        }
      } catch (RuntimeException ex) {
        Log.e("CameraWrapper", "Failed to set camera parameters");
        ex.printStackTrace();
      }
    }
  }

  /**
   * Does nothing when the mode is unsupported or the camera is closed. On success the cache holds
   * the parameters just written.
   */
  public final void setFocusMode(String focusMode) {
    try {
      if (isFocusModeSupported(focusMode) && camera != null) {
        Camera.Parameters parameters = getParameters();
        if (parameters != null) {
          parameters.setFocusMode(focusMode);
          camera.setParameters(parameters);
          this.parameters = parameters;
        }
      }
    } catch (Exception e) {
      Log.e("CameraWrapper", "CameraWrapper.SetFocusMode", e);
    }
  }

  /**
   * Returns false when the camera is closed, its parameters can't be read, or the driver reports
   * no focus modes.
   */
  public final boolean isFocusModeSupported(String focusMode) {
    try {
      if (camera != null) {
        Camera.Parameters parameters = getParameters();
        if (parameters != null) {
          List<String> modeList = parameters.getSupportedFocusModes();
          if (modeList != null && modeList.size() > 0) {
            return modeList.contains(focusMode);
          }
        }
      }
    } catch (Exception e) {
      Log.e("CameraWrapper", "CameraWrapper.isFocusModeSupported", e);
    }
    return false;
  }

  /**
   * Reads live parameters and replaces the cache as a side effect. Returns null, leaving the cache
   * unchanged, when no camera is held or the read throws.
   */
  public final Camera.Parameters getParameters() {
    Camera.Parameters parameters = null;
    try {
      if (camera != null) {
        parameters = camera.getParameters();
        this.parameters = parameters;
      }
    } catch (Exception ex) {
      // Ignore the exception.
    }
    return parameters;
  }
}
