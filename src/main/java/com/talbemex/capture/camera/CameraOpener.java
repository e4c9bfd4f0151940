/*
 * Opens one camera through the camera2 service, builds a capture session on the given surfaces
 * once it opens, and then starts a repeating preview request. run starts the chain: openCamera
 * hands the device to camera_callback, whose onOpened creates the session, whose onConfigured
 * stores it, notifies the owner's listeners and starts preview. All shared state lives on the
 * owner (device, session, request builder, handler), which every callback reads or writes.
 * Failures go to owner.reportError with an error kind, and the posted failure handlers also close
 * the device, whose onClosed then clears the owner's device and session.
 */
package com.talbemex.capture.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.camera.CameraCallback;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.List;

/**
 * Opens a camera.
 */
public class CameraOpener implements Runnable
    {
    /**
     * Shared with every callback: they read its handler, readers and preview surface, and write
     * its device, session and request builder.
     */
    public final Camera2Wrapper owner;
    /**
     * Passed as-is to createCaptureSession; under camera2 rules, every target later added to the
     * preview request must be one of these surfaces.
     */
    public final List surfaces;
    public final String cameraId;

    /**
     * Constructor
     */
    public CameraOpener(Camera2Wrapper owner, List surfaces, String cameraId)
        {
        this.owner = owner;
        this.surfaces = surfaces;
        this.cameraId = cameraId;
        }

    /**
     * Needs the app context on SdkInitProvider.instance before it runs, and returns right after
     * openCamera; the rest happens in the callbacks on the handler passed to openCamera.
     */
    @Override
    @SuppressLint("MissingPermission")

    public void run()
        {
        CameraManager cameraManager = (CameraManager) SdkInitProvider.instance.context.getSystemService(Context.CAMERA_SERVICE);
        if (null != cameraManager)
            {
            // Receives the outcome of createCaptureSession in onOpened below.
            CameraCaptureSession.StateCallback session_callback = new CameraCaptureSession.StateCallback()
                {
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session)
                    {
                    // Reporting and closing are posted to cameraHandler rather than done inline;
                    // when the handler is null nothing is reported and the device is not closed
                    // here.
                    final Handler runIn = owner.cameraHandler;
                    if (null != runIn)
                        {
                        runIn.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                owner.reportError(null, CameraController.CameraError.Error_Configuration_Failed);
                                CameraDevice cd = owner.cameraDevice;
                                // Closing leads to onClosed, which clears the owner's device and
                                // session.
                                if (null != cd)
                                    cd.close();
                                }
                            });
                        }
                    }

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session)
                    {
                    // Stored before the listeners run, so they can already reach the session
                    // through the owner.
                    owner.captureSession = session;

                    // The list is locked while iterating, and an exception from one listener is
                    // swallowed, so the remaining listeners are still called and preview still
                    // starts.
                    synchronized (owner.listeners)
                        {
                        for (CameraCallback cl : owner.listeners)
                            {
                            try
                                {
                                cl.onCallback();
                                }
                            catch (Exception ex)
                                {
                                }
                            }
                        }

                    // Preview starts only with a valid preview surface; otherwise the session
                    // stays configured with no repeating request.
                    if (null != owner.previewSurface && owner.previewSurface.isValid())
                        {
                        CameraDevice cd = owner.cameraDevice;
                        CameraCaptureSession cs = owner.captureSession;
                        if (null != cd && null != cs)
                            {
                            try
                                {
                                // A new builder replaces any earlier one on the owner each time a
                                // session is configured.
                                owner.requestBuilder = cd.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                                owner.requestBuilder.addTarget(owner.previewSurface);
                                // Reader surfaces are optional targets that receive the repeating
                                // frames alongside the preview.
                                if (null != owner.imageReader)
                                    owner.requestBuilder.addTarget(owner.imageReader.getSurface());
                                if (null != owner.rawImageReader)
                                    owner.requestBuilder.addTarget(owner.rawImageReader.getSurface());

                                // Noise reduction is always turned off; edge enhancement is turned
                                // off only when the selected camera's descriptor lists
                                // EDGE_MODE_OFF among its modes.
                                owner.requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                                boolean use_edge_mode_off = Camera2Wrapper.sensitivityTracker.getSelectedCamera() != null && Camera2Wrapper.sensitivityTracker.getSelectedCamera().hasEdgeModeOff;
                                if (use_edge_mode_off)
                                    owner.requestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);

                                // Auto-exposure stays on and autofocus runs continuously, so the
                                // request sets no manual exposure or focus values.
                                owner.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                owner.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                // Per-frame results go to owner.captureCallback on cameraHandler.
                                cs.setRepeatingRequest(owner.requestBuilder.build(), owner.captureCallback, owner.cameraHandler);
                                }
                            catch (CameraAccessException | IllegalStateException e)
                                {
                                // This path calls releaseCamera instead of closing the device
                                // directly as the other failure paths do.
                                owner.reportError(e, CameraController.CameraError.Error_Access_Exception);
                                owner.releaseCamera();
                                }
                            }
                        }
                    }
                };


            // Receives the device lifecycle from openCamera; error paths post to cameraHandler,
            // and onClosed finishes every close.
            CameraDevice.StateCallback camera_callback = new CameraDevice.StateCallback()
                {
                @Override
                public void onOpened(@NonNull CameraDevice cameraDevice)
                    {
                    owner.cameraDevice = cameraDevice;

                    // The buffer size is set before the session is created, so the preview stream
                    // is configured at CameraWrapper.defaultPreviewSize; without a texture the
                    // size is left unchanged.
                    if (null != owner.surfaceTexture)
                        owner.surfaceTexture.setDefaultBufferSize(CameraWrapper.defaultPreviewSize.x, CameraWrapper.defaultPreviewSize.y);
                        
                    try
                        {
                        // Asynchronous: success or failure arrives at session_callback on
                        // cameraHandler.
                        cameraDevice.createCaptureSession(surfaces, session_callback, owner.cameraHandler);
                        }
                    catch (CameraAccessException | IllegalStateException | NullPointerException | IllegalArgumentException | UnsupportedOperationException ex)
                        {
                        final Exception _ex = ex;
                        Handler runIn = owner.cameraHandler;
                        if (null != runIn)
                            {
                            runIn.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    owner.reportError(_ex, CameraController.CameraError.Error_Access_Exception);
                                    CameraDevice cd = owner.cameraDevice;
                                    if (null != cd)
                                        cd.close();
                                    }
                                });
                            }
                        }
                    }

                @Override
                public void onDisconnected(@NonNull CameraDevice cameraDevice)
                    {
                    Handler runIn = owner.cameraHandler;
                    if (null != runIn)
                        {
                        runIn.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                owner.reportError(null, CameraController.CameraError.Error_Camera_Disconnected);
                                CameraDevice cd = owner.cameraDevice;

                                if (null != cd)
                                    cd.close();
                                }
                            });
                        }
                    }

                // The error code i is not inspected; every device error is reported as
                // Error_IO_Exception.
                @Override
                public void onError(@NonNull CameraDevice cameraDevice, int i)
                    {
                    Handler runIn = owner.cameraHandler;
                    if (null != runIn)
                        {
                        runIn.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                owner.reportError(null, CameraController.CameraError.Error_IO_Exception);
                                CameraDevice cd = owner.cameraDevice;
                                if (null != cd)
                                    cd.close();
                                }
                            });
                        }
                    }

                @Override
                public void onClosed(@NonNull CameraDevice cameraDevice)
                    {
                    // Runs after any close, whichever path started it, so the owner never keeps a
                    // closed device or its session.
                    owner.cameraDevice = null;
                    owner.captureSession = null;
                    }
                 };


            try
                {
                // Access and permission problems throw here synchronously and are reported without
                // a post, since no device exists yet.
                cameraManager.openCamera(cameraId, camera_callback, owner.cameraHandler);
                }
            catch (CameraAccessException e)
                {
                owner.reportError(e, CameraController.CameraError.Error_Access_Exception);
                }
            catch (SecurityException e)
                {
                // A missing camera permission ends up here and is reported as an access error.
                owner.reportError(e, CameraController.CameraError.Error_Access_Exception);
                }
            }
        else
            owner.reportError(null, CameraController.CameraError.Error_Camera_Not_Available);
        }
    }
