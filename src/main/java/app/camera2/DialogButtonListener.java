package app.camera2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 *  Button listener for permission dialogs.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final PermissionFragment host;
    public final int which;

    public DialogButtonListener(final PermissionFragment host, final int which) {
        this.which = which;
        this.host = host;
    }

    /**
     * Runs the action of this listener's button: 0 opens the app settings, any other value exits.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The button is chosen by the index given at construction, not by the dialog's which
        // argument.
        switch(this.which) {
            case 0:
                this.settingsButtonPressed();
                break;
            default:
                this.exitButtonPressed();
                break;
        }
    }

    /**
     * Finishes the activity.
     * Called when the user presses Exit.
     */
    private void exitButtonPressed() {
        Activity activity = this.host.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Opens this app's settings page so the user can grant permissions, then finishes the activity.
     * Called when the user presses Settings.
     */
    private void settingsButtonPressed() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Activity activity = this.host.getActivity();
        // A detached fragment gives a null package name in the URI.
        Uri fromParts = Uri.fromParts("package", activity == null ? null : activity.getPackageName(), null);
        // The new-task flag is needed because the intent starts a separate settings screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(fromParts);
        Activity activity2 = this.host.getActivity();
        if (activity2 != null) {
            activity2.startActivity(intent);
        }
        // The activity finishes right after the settings screen opens, so the user comes back to a
        // fresh start.
        Activity activity3 = this.host.getActivity();
        if (activity3 != null) {
            activity3.finish();
        }
    }
}
