package app.camera2;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.talbemex.dis.DMSDetectorView;

import app.detector.ErrorListener;

/**
 * Shows detector errors in an alert dialog.
 */
public final class ErrorDisplay implements ErrorListener {
    public final DetectorFragment fragment;

    public ErrorDisplay(final DetectorFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Shows an alert dialog with the message, if there is a message and the fragment is attached to an activity.
     *
     * @param error passed along with the message; not used
     * @param message the error message
     */
    @Override
    public final void showError(final DMSDetectorView.DetectorError error, final String message) {
        // A null message shows nothing, and so does a fragment no longer attached to an activity.
        if (message != null) {
            final FragmentActivity activity = this.fragment.getActivity();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Error").setMessage(message).setPositiveButton("OK", DismissListener.INSTANCE);
                AlertDialog dialog = builder.create();
                // The dialog was just created, so this check is normally true.
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }
}
