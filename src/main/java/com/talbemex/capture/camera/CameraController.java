/*
 * Sets up camera access for a caller and tunes the camera for scanning. The constructor picks or
 * reuses the process-wide CameraWrapperBase.instance for the requested API. It registers this
 * controller weakly as the wrapper's error target, attaches the callback, restarts a stopped
 * CameraHost and hands it the surface listener. adjustParameters rewrites Camera1 parameters or
 * extends a parameter string, using the rule result held by LicenseManager's CameraSizeSelector,
 * unless a CameraConfig takes over. showError sends wrapper errors either to the detector view or
 * to AlertDialogActivity.
 */
package com.talbemex.capture.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.TextureView;

import camera.CameraConfig;
import app.camera.CameraCallback;
import app.camera.CameraRegistry;
import app.camera.CameraHost;
import app.camera.FrameListener;
import app.camera.ResolutionProvider;
import camera.kb.CameraSizeSelector;
import camera.kb.RuleResult;
import camera.kb.SizeByArea;

import app.scanner.LicenseManager;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//------------------------------------------------------------------------------------
public class CameraController
{
	public enum CameraApi
	{
		Camera1,
		Camera2,
		Camera2_Raw,
	}

	/**
	 * Ordinals travel in the "ErrorCode" extra and are decoded with values()[index] in
	 * AlertDialogActivity, so reordering the constants changes which message appears.
	 */
	public enum CameraError
	{
		None,
		Error_IO_Exception,
		Error_Camera_Not_Available,
		Error_Access_Exception,
		Error_No_Cameras_Available,
		Error_Camera_Already_Open,
		Error_Camera_Disconnected,
		Error_Configuration_Failed;
	}

	public final CameraApi api;
	public FrameListener frameListener = null;
	public CameraConfig cameraConfig = null;
	public CameraErrorListener listener = null;
	public CameraCallback callback = null;
	public TextureView.SurfaceTextureListener surfaceListener = null;
	public ResolutionProvider resolutionProvider = null;

	//------------------------------------------------------------------------------------
	public CameraController(
		final CameraApi api,
		final FrameListener frameListener,
		final CameraConfig cameraConfig,
		final CameraErrorListener listener,
		final CameraCallback callback,
		final TextureView.SurfaceTextureListener surfaceListener,
		final ResolutionProvider resolutionProvider,
		final Settings settings)
	{
		this.api = api;
		this.frameListener = frameListener;
		this.cameraConfig = cameraConfig;
		this.listener = listener;
		this.callback = callback;
		this.surfaceListener = surfaceListener;
		this.resolutionProvider = resolutionProvider;

		final CameraWrapperBase wrapper;

		// A stored wrapper of the other API is replaced by one for the API this controller needs.
		if (api == CameraApi.Camera1 || !CameraWrapperBase.shouldUseCamera2Api())
		{
			// Example: api Camera2 on a device where shouldUseCamera2Api() is false takes this
			// branch and gets a CameraWrapper; an existing CameraWrapper is reused along with its
			// state.
			if (!(CameraWrapperBase.instance instanceof CameraWrapper))
			{
				CameraWrapperBase.instance = new CameraWrapper();
			}
			wrapper = CameraWrapperBase.instance;
		}
		else
		{
			if (!(CameraWrapperBase.instance instanceof Camera2Wrapper))
			{
				CameraWrapperBase.instance = new Camera2Wrapper();
			}
			wrapper = CameraWrapperBase.instance;
		}

		// Weak, so the shared wrapper doesn't keep a discarded controller alive; a newer
		// controller overwrites it.
		wrapper.listenerRef = new WeakReference<>(this);

		// A callback given here is told by the wrapper once the camera is open.
		if (this.callback != null)
		{
			wrapper.addListener(this.callback);
		}

		final CameraRegistry registry = CameraRegistry.getInstance();
		if (registry != null)
		{
			final CameraHost session = registry.cameraRef != null ? registry.cameraRef.get() : null;
			// Only a session that exists and isn't running is started, so building a second
			// controller doesn't restart a live one.
			if (session != null && !session.running)
			{
				session.start();
			}

			if (this.surfaceListener != null)
			{
				// Stored weakly in the registry for sessions found later, and set directly on the
				// current session if there is one.
				registry.surfaceListenerRef =  new WeakReference<>(this.surfaceListener);
				final CameraHost activeSession = registry.cameraRef != null ? registry.cameraRef.get() : null;
				if (activeSession != null)
				{
					activeSession.surfaceListener = this.surfaceListener;
				}
			}
		}
	}

	//------------------------------------------------------------------------------------
	public static boolean hasCameraPermission()
	{
		// Below Android 6.0 (API 23) the camera permission is granted at install, so true is
		// returned without asking the context.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (SdkInitProvider.instance.context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
 	}

	//------------------------------------------------------------------------------------
	public Object adjustParameters(final int key, Object value)
	{
		// A supplied CameraConfig replaces all the tuning below, including the license check.
		if (cameraConfig != null)
		{
			return cameraConfig.adjustParameters(key, value);
		}

		final LicenseManager engine = LicenseManager.getInstance();
		// Runs before any tuning; engine.state supplies the size selector and rule result used
		// below.
		engine.checkLicense();

		if (value instanceof Camera.Parameters)
		{
			final CameraSizeSelector optimizer = engine.state;
			final Camera.Parameters parameters = (Camera.Parameters) value;

			// Use the first supported preview size, in the optimizer's order, whose area fits the display
			Point previewSize = null;
			// A comma-separated list such as "1920x1080,1280x720"; an upper-case X is normalized
			// before parsing.
			final String sizeValues = parameters.get("preview-size-values");
			if (sizeValues != null)
			{
				final String normalized = sizeValues.replaceAll("X", "x");
				final Point displaySize = optimizer.chooseResolution(true);
				final int displayArea = displaySize.x * displaySize.y;
				List<Point> sizes = null;
				try
				{
					final String[] entries = normalized.split(",");
					sizes = new ArrayList<>();
					for (String entry : entries)
					{
						final Point size = new SizeByArea(0, 0);
						final String[] dimensions = entry.split("x");
						size.x = Integer.parseInt(dimensions[0]);
						size.y = Integer.parseInt(dimensions[1]);
						sizes.add(size);
					}
					Collections.sort(sizes, optimizer.sizeComparator);
					for (Point size : sizes)
					{
						// Takes the first size, in sizeComparator order, whose area fits the
						// display. With a 1280x720 display (area 921600), 1280x720 fits and
						// 1920x1080 (area 2073600) does not.
						if (displayArea >= size.x * size.y)
						{
							previewSize = size;
							break;
						}
					}
				}
				catch (Exception ignored) {}

				// If nothing fits, the first sorted size is used. If an entry fails to parse,
				// sorting is skipped and the first size parsed before the failure is used.
				if (previewSize == null && sizes != null && !sizes.isEmpty())
				{
					previewSize = sizes.get(0);
				}
			}

			if (previewSize == null)
			{
				// Used when the parameter is absent or no entry parsed.
				previewSize = new Point(1920, 1080);
			}
			parameters.setPreviewSize(previewSize.x, previewSize.y);

			final RuleResult focusRule = optimizer.engine.result;
			final boolean skipContinuousFocus = focusRule != null ? focusRule.disableContinuousFocus : false;

			final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			// Later matches override earlier ones, so the result is the most preferred supported
			// mode: continuous-picture, then continuous-video, auto, infinity, fixed. With auto
			// and continuous-video supported this gives continuous-video, or auto when continuous
			// focus is disabled.
			if (supportedFocusModes.contains("fixed"))
			{
				parameters.setFocusMode("fixed");
			}
			if (supportedFocusModes.contains("infinity"))
			{
				parameters.setFocusMode("infinity");
			}
			if (supportedFocusModes.contains("auto"))
			{
				parameters.setFocusMode("auto");
			}
			if (!skipContinuousFocus)
			{
				if (supportedFocusModes.contains("continuous-video"))
				{
					parameters.setFocusMode("continuous-video");
				}
				if (supportedFocusModes.contains("continuous-picture"))
				{
					parameters.setFocusMode("continuous-picture");
				}
			}

			final RuleResult ippRule = optimizer.engine.result;
			if (ippRule != null ? ippRule.disableIpp : false)
			{
				final String currentIpp = parameters.get("ipp");
				final String ippValues = parameters.get("ipp-values");
				if (currentIpp != null && ippValues != null)
				{
					for (String ippValue : ippValues.split(","))
					{
						// Only ever sets "off", and only when both the device's ipp-values list
						// and denoiseModes contain it and a current ipp value exists.
						if (CameraSizeSelector.denoiseModes.contains(ippValue) && ippValue.contentEquals("off"))
						{
							parameters.set("ipp", "off");
							break;
						}
					}
				}
			}

			final RuleResult parameterRule = optimizer.engine.result;
			final String[] cameraParameters = parameterRule != null ? parameterRule.cameraParameters : null;
			if (cameraParameters != null)
			{
				for (String entry : cameraParameters)
				{
					// Entries are "key=value"; one without '=' or with an empty value is skipped.
					final String[] pair = entry.split("=");
					// For "a=b=c" the split gives three parts and only "b" is set as the value.
					if (pair[0] != null && pair.length > 1 && pair[1] != null)
					{
						try
						{
							parameters.set(pair[0], pair[1]);
						}
						catch (Exception e)
						{
							Log.e("CameraOptimizer", "Device failed to set camera params: " + entry);
						}
					}
				}
			}
		}
		else if (value instanceof String)
		{
			final CameraSizeSelector optimizer = engine.state;
			final String text = (String) value;
			final RuleResult rule = optimizer.engine.result;
			final String[] extraParameters = rule != null ? rule.extraParameters : null;
			if (extraParameters != null)
			{
				final StringBuilder builder = new StringBuilder(text);
				for (String extra : extraParameters)
				{
					// Extras are joined with ';' and get no leading separator on empty text: ""
					// with x and y gives "x;y", while "a" gives "a;x;y".
					if (builder.length() != 0)
					{
						builder.append(";");
					}
					builder.append(extra);
				}
				value = builder.toString();
			}
		}

		// Camera.Parameters come back as the same object, changed in place; other types come back
		// unchanged.
		return value;
	}

	//------------------------------------------------------------------------------------
	public void showError(final CameraError error)
	{
		// A set listener must be a DMSDetectorView.CameraErrorCallback, and it always gets the
		// same configuration-error report, whatever error is passed.
		if (listener != null)
		{
			((DMSDetectorView.CameraErrorCallback) listener).view.previewController.report(
				DMSDetectorView.DetectorError.Unexpected_Camera_Error,
				R.string.error_dis_title_camera_exception_configuration,
				R.string.error_dis_text_camera_configuration_exception);
		}
		else
		{
			final Intent intent = new Intent(SdkInitProvider.instance.context, AlertDialogActivity.class);
			intent.putExtra("ErrorCode", error.ordinal());
			// NEW_TASK lets startActivity work from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SdkInitProvider.instance.context.startActivity(intent);
		}
	}

	//------------------------------------------------------------------------------------
	public void setCallback(final CameraCallback newCallback)
	{
		final CameraWrapperBase wrapper = CameraWrapperBase.instance;
		if (callback != null && wrapper != null)
		{
			// The old callback is detached first so the wrapper doesn't notify both.
			wrapper.removeListener(callback);
		}
		// A null argument detaches the current callback but leaves the callback field pointing at
		// it.
		if (newCallback != null)
		{
			callback = newCallback;
			if (wrapper != null)
			{
				wrapper.addListener(newCallback);
			}
		}
	}
}
