package app.activity;

import android.app.Activity;
import android.os.Build;

public final class ActivityRecreateHelper {
	/**
	 * From API 28 the platform's recreate is reliable and is used here; earlier levels return
	 * false so the caller falls back to it.
	 */
	public static boolean tryRecreate(Activity activity) {
		// VERSION_CODES.P is API 28; earlier levels never call recreate here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			activity.recreate();
			return true;
		}
		return false;
	}
}
