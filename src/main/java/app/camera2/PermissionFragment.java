package app.camera2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Fragment that requests the camera and microphone permissions and reports to its {@link PermissionListener}.
 */
public final class PermissionFragment extends Fragment {

	public PermissionListener listener;

	/**
	 * Attempt to reference and assign the PermissionListener interface from the provided context.
	 * If this fails a ClassCastException is thrown.
	 */
	@Override
	public void onAttach(final Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		super.onAttach(context);
		// The host activity must implement the listener; any other context fails here, at attach
		// time.
		this.listener = context instanceof PermissionListener ? (PermissionListener)context : null;
		if (this.listener == null) {
			final String name = context.toString();
			throw new ClassCastException(name + " must implement PermissionListener");
		}
	}

	/**
	 * Notifies the listener if all permissions are already granted, otherwise requests them.
	 *
	 * @param savedInstanceState saved bundle
	 */
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] permissions;
		final int length;

		// Perform inline check to see if any permissions are not granted
		checkGranted: {
			permissions = PermissionFragment.PERMISSIONS;
			length = permissions.length;

			int i;
			String permission;
			int index = 0;
			// Stops at the first permission not granted; i ends as 1 only when every permission is
			// granted.
			while(true) {
				if (index < length) {
					permission = permissions[index];
					index++;
				} else {
					// If here then granted
					i = 1;
					break;
				}

				// Any result other than granted counts as missing.
				if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
					// If here then not granted
					i = 0;
					break;
				}
			}

			if (i != 0) {
				break checkGranted;
			}

			// If here then a permission is not granted - so request all of them
			permissions = PermissionFragment.PERMISSIONS;
			// All permissions are requested again, even those already granted, under code 1234,
			// which onRequestPermissionsResult checks.
			requestPermissions(permissions, 1234);
			return;
		}

		// If here then all permissions granted
		if (this.listener != null) {
			this.listener.onPermissionsGranted();
		}
	}

	/**
	 * Handles the result of the permission request: if any permission was denied a dialog offers the
	 * app settings or exiting, otherwise the listener is notified.
	 *
	 * @param requestCode the request code, only 1234 is handled
	 * @param permissions requested
	 * @param grantResults the result for each requested permission
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		Intrinsics.checkNotNullParameter(permissions, "permissions");
		// Only request 1234 with a non-empty result is handled; an empty result, as when the
		// request is cancelled, is ignored.
		if(requestCode == 1234 && ((grantResults.length == 0 ? 1 : 0) ^ 1) != 0) {
			boolean isAnyPermissionDenied = false;
			for(int i = 0, len = grantResults.length; i < len; i++) {
				// A single denial is enough to show the dialog.
				if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
					isAnyPermissionDenied = true;
					break;
				}
			}
			if (isAnyPermissionDenied) {
				final FragmentActivity activity = this.getActivity();
				// If there is an active activity
				if(activity != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Permission requested")
									.setMessage("This application requires access to the camera in and microphone")
									.setPositiveButton("Settings", new DialogButtonListener(this, 0))
									.setNegativeButton("Exit", new DialogButtonListener(this, 1));

					AlertDialog dialog = builder.create();
					if(dialog != null) {
						dialog.show();
						return;
					}
				}

			} else {
				// If there is an listener assigned, continue with that if all permissions were granted.
				if (this.listener != null) {
					listener.onPermissionsGranted();
				}
			}
		}
	}


	/**
	 * Notified when all requested permissions are granted.
	 */
	public interface PermissionListener {
		/**
		 * Invoked after the requested permissions have been granted for the application.
		 */
		void onPermissionsGranted();
	}

	public final static String[] PERMISSIONS = {
					android.Manifest.permission.CAMERA,
					android.Manifest.permission.RECORD_AUDIO,
	};

}
