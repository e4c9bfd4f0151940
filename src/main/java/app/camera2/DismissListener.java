package app.camera2;

import android.content.DialogInterface;

/**
 *  Dismisses the dialog/alert - removing from view.
 */
public final class DismissListener implements DialogInterface.OnClickListener {

	// All calls to this dismissal listener will dismiss the source dialog
	public static final DismissListener INSTANCE = new DismissListener();

	/**
	 * A single shared instance serves every dialog, because it keeps no state and acts only on the
	 * dialog it is given.
	 */
	@Override public final void onClick(final DialogInterface dialog, final int which) {
		// dismiss if possible
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
