package app.camera2;

import androidx.fragment.app.FragmentActivity;

/**
 * Holds the activity that hosts the detector screen.
 */
public class ActivityHelper {
    /**
     * Held strongly, so the helper keeps the activity reachable.
     */
    public final FragmentActivity activity;

    public ActivityHelper(FragmentActivity activity) {
        this.activity = activity;
    }
}
