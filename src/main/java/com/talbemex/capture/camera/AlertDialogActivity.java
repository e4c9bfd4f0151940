/*
 * Shows a non-cancelable alert for a camera error passed in the launching Intent as an "ErrorCode"
 * ordinal of CameraError, and closes itself when the user taps OK. The OK button posts message 100
 * to FinishHandler, which finishes the activity on the main thread if it still exists.
 */
package com.talbemex.capture.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.capture.camera.CameraController.CameraError;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.ref.WeakReference;

//------------------------------------------------------------------------------------
public class AlertDialogActivity extends Activity
{
	/**
	 * Created with the activity and holds it only weakly, so a message still queued after the
	 * activity is destroyed does nothing.
	 */
	public final FinishHandler handler = new FinishHandler(this);

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// A missing extra gives 0, which is CameraError.None and is shown with the success text.
		// The index must match the enum order that CameraController.showError writes.
		int index = intent.getIntExtra("ErrorCode", 0);
		CameraError error = CameraError.Error_IO_Exception;
		try {
			CameraError[] values = CameraError.values();
			// An index outside the enum, such as -1 or 8, throws here and is caught, which keeps
			// the Error_IO_Exception default; index 3 gives Error_Access_Exception.
			error = values[index];
		} catch (Exception e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_camera_title_general_error);

		String errorMessage;
		switch (error)
		{
			case Error_IO_Exception:
				errorMessage = SdkInitProvider.instance.context.getString(R.string.error_camera_text_io_error);
				break;

			case Error_Camera_Already_Open:
				errorMessage = SdkInitProvider.instance.context.getString(R.string.error_camera_text_already_open);
				break;

			case Error_Camera_Disconnected:
				errorMessage = SdkInitProvider.instance.context.getString(R.string.error_camera_text_disconnected);
				break;

			case Error_Access_Exception:
				errorMessage = SdkInitProvider.instance.context.getString(R.string.error_camera_text_permission_error);
				break;

			case Error_Configuration_Failed:
				errorMessage = SdkInitProvider.instance.context.getString(R.string.error_camera_text_configuration_failed);
				break;

			case Error_Camera_Not_Available:
			case Error_No_Cameras_Available:
				errorMessage = SdkInitProvider.instance.context.getString(R.string.error_camera_text_no_camera);
				break;

			case None:
				errorMessage = SdkInitProvider.instance.context.getString(R.string.error_success);
				break;

			default:
				errorMessage = SdkInitProvider.instance.context.getString(R.string.error_camera_text_unknown);
				break;
		}

		// Not cancelable, so back or an outside tap can't close it; OK is the only way out.
		builder.setMessage(errorMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int i)
			{
				// The finish is queued rather than called, so the dialog is dismissed first and
				// the activity closes on a later main-loop pass.
				handler.obtainMessage(100).sendToTarget();
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	//------------------------------------------------------------------------------------
	public static class FinishHandler extends Handler
	{
		public final WeakReference<AlertDialogActivity> activityRef;

		public FinishHandler(final AlertDialogActivity activity)
		{
			// Bound to the main looper so finish() runs on the UI thread, whichever thread sends
			// the message.
			super(Looper.getMainLooper());
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			final AlertDialogActivity activity = activityRef.get();
			if (activity != null)
			{
				if (msg.what == 100)
				{
					activity.finish();
				}
				else
				{
					// Messages other than 100 are passed to the standard Handler handling while the
					// activity is alive.
					super.handleMessage(msg);
				}
			}
		}
	}
}
