/*
 * Recreates an activity that is not finishing, calling Activity.recreate only when
 * ActivityRecreateHelper.tryRecreate returns false.
 */
package app.activity;

import android.app.Activity;

public class RecreateActivityTask implements Runnable {
	public final Activity activity;

	public RecreateActivityTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!activity.isFinishing() && !ActivityRecreateHelper.tryRecreate(activity))
			activity.recreate();
	}
}
