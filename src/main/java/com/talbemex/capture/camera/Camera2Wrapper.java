/*
 * Camera2 back end that keeps the device, capture session, image readers and a background thread,
 * and reacts to each completed frame. Settings such as torch and autofocus are not applied
 * directly. They are queued as PendingRequest entries, and the capture callback applies one per
 * completed frame that reports an autofocus state, reissuing the repeating request each time. The
 * same callback tracks sensor sensitivity in the static CameraSelector that all instances share.
 * releaseCamera tears down the session, then the device, readers and thread, and reportError
 * forwards failures to the controller held in listenerRef.
 */
package com.talbemex.capture.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import app.camera.FrameProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

//-------------------------------------------------------------------------------------------------------------------------
public class Camera2Wrapper extends CameraWrapperBase
{
	/**
	 * A value of 0 or less turns off sensitivity tracking in onCaptureCompleted.
	 */
	public static int sensitivityLimit = 70;
	/**
	 * Static, so the selected camera and its recorded maxIso outlive any single wrapper.
	 */
	public static final CameraSelector sensitivityTracker = new CameraSelector(android.graphics.ImageFormat.YUV_420_888);

	//-----------------------------------------------------------------------------------------
	@Override
	public int getDisplayOrientation()
	{
		final int selectedIndex = sensitivityTracker.selectedIndex;
		// An unselected index of -1, or one at or past the list size, gives 0 instead of throwing.
		return selectedIndex != -1 && selectedIndex < sensitivityTracker.cameras.size()
			? sensitivityTracker.cameras.get(sensitivityTracker.selectedIndex).sensorOrientation
			: 0;
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public boolean isFlashAvailable()
	{
		final CameraSelector.CameraDescriptor selection = sensitivityTracker.getSelectedCamera();
		return selection != null ? selection.flashAvailable : false;
	}

	@Override
	public boolean isMirrored()
	{
		return true;
	}
	//-----------------------------------------------------------------------------------------
	public static class PendingRequest
	{
		public final CaptureRequest.Key<Integer> key;
		public final int value;

		public PendingRequest(final CaptureRequest.Key<Integer> key, final int value)
		{
			this.key = key;
			this.value = value;
		}
	}

	//-----------------------------------------------------------------------------------------
	public int readerCount = 3;
	public HandlerThread cameraThread = null;
	public Handler cameraHandler = null;
	public CameraDevice cameraDevice = null;
	public CameraCaptureSession captureSession = null;
	public CaptureRequest.Builder requestBuilder;
	public FrameProcessor imageListener;
	public FrameProcessor rawImageListener;
	public final List<ImageReader> spareImageReaders = new ArrayList<>();
	public ImageReader imageReader;
	public ImageReader rawImageReader = null;
	public MediaScannerConnection mediaScanner;
	public Surface previewSurface;
	public CaptureResult lastResult;
	public int sensitivity = 0;
	public boolean rawMode = false;
	/**
	 * Filled from any thread by setTorch and triggerAutoFocus and drained by captureCallback,
	 * hence the concurrent queue.
	 */
	public final ConcurrentLinkedQueue<PendingRequest> pendingRequests = new ConcurrentLinkedQueue<>();
	public final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
	{
		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult)
		{
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
		{
			final Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
			if (sensitivity != null && sensitivityLimit > 0)
			{
				Camera2Wrapper.this.sensitivity = sensitivity;

				// Only raise the selected camera's recorded sensitivity on a jump of more than 200
				final CameraSelector.CameraDescriptor selection = Camera2Wrapper.sensitivityTracker.getSelectedCamera();
				if (selection != null)
				{
					final Integer maxSensitivity = selection.maxIso;
					// Example: with 800 recorded, a frame at 1100 gives 1000 < 1100, so maxIso
					// becomes 1100; a frame at 950 leaves 800. A null maxIso is never raised.
					if (maxSensitivity != null && maxSensitivity + 200 < Camera2Wrapper.this.sensitivity)
					{
						selection.maxIso = Camera2Wrapper.this.sensitivity;
					}
				}
			}

			lastResult = result;
			final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
			if (afState != null)
			{
				// Maps the autofocus state reported by the frame onto focusState; unknown states
				// leave it unchanged.
				switch (afState)
				{
					case CaptureResult.CONTROL_AF_STATE_INACTIVE:
						focusState = 1;
						break;

					case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
						focusState = 2;
						break;

					case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
						focusState = 3;
						break;

					case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
						focusState = 3;
						break;

					case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
						focusState = 2;
						break;

					case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
						focusState = 4;
						break;

					case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
						focusState = 4;
						break;

					default:
						break;
				}

				// At most one queued change is applied per frame, and only on frames with an
				// autofocus state. triggerAutoFocus's AUTO and then CONTINUOUS_PICTURE therefore
				// land on two successive frames.
				if (!pendingRequests.isEmpty())
				{
					PendingRequest next = pendingRequests.remove();

					// The change is written into the shared builder, so it stays in every later
					// repeating request, not just the next one.
					requestBuilder.set(next.key, next.value);
					try
					{
						// If reissuing fails, the entry is already removed and the builder already
						// changed, so the change only reaches the camera with a later successful
						// reissue.
						captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
					}
					catch (CameraAccessException | IllegalStateException | NullPointerException ignored) {}
				}
			}
		}
	};

	//-----------------------------------------------------------------------------------------
	@Override
	public void setTorch(boolean on)
	{
		// Takes effect only once a later frame completes with an autofocus state and reaches this
		// entry in the queue.
		pendingRequests.add(new PendingRequest(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
	}

	@Override
	public void triggerAutoFocus()
	{
		pendingRequests.add(new PendingRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO));
		pendingRequests.add(new PendingRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
	}

	public void releaseCamera()
	{
		if (cameraHandler != null)
		{
			cameraHandler.post(new RemoveCallbacksTask(cameraHandler));
		}

		// A failure at any step silently skips the remaining ones; for example, a throw from
		// close() leaves the readers, queue and thread untouched.
		try
		{
			if (captureSession != null)
			{
				// The session is aborted and closed before the device it belongs to. A closed
				// session or a failed device can't abort, and the release goes on regardless.
				try
				{
					captureSession.abortCaptures();
				}
				catch (CameraAccessException | IllegalStateException ignored) {}
				captureSession.close();
				captureSession = null;
			}

			if (cameraDevice != null)
			{
				cameraDevice.close();
				cameraDevice = null;
			}

			if (imageReader != null)
			{
				// Readers are kept in spareImageReaders rather than closed here.
				spareImageReaders.add(imageReader);
				imageReader = null;
			}

			if (rawImageReader != null)
			{
				spareImageReaders.add(rawImageReader);
				rawImageReader = null;
			}

			imageListener = null;
			rawImageListener = null;
			// Cleared so torch or focus changes queued for this session are not applied to a later
			// one.
			pendingRequests.clear();

			if (cameraThread != null)
			{
				cameraThread.quit();
			}

			// Both are cleared even when the thread was already null, so a later open finds no
			// thread or handler.
			cameraHandler = null;
			cameraThread = null;
		}
		catch (Exception e)
		{
		}
	}

	//-----------------------------------------------------------------------------------------
	public void reportError(Throwable e, CameraController.CameraError error)
	{
		// The throwable is only logged; the message the user sees comes from error alone.
		if (e != null)
		{
			Log.e("com.talbemex.capture.camera.Camera2Wrapper", "Camera Error", e);
		}

		// listenerRef is the weak reference set by the CameraController constructor, so with no
		// live controller nothing is shown.
		if (listenerRef != null)
		{
			CameraController listener = listenerRef.get();
			if (listener != null)
			{
				listener.showError(error);
			}
		}
	}
}
