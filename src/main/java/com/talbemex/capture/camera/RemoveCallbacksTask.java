/*
 * A Runnable that, when run, removes any pending posts of itself from the handler it was given,
 * ignoring failures.
 */
package com.talbemex.capture.camera;

import android.os.Handler;

public class RemoveCallbacksTask implements Runnable
{
	public final Handler handler;

	public RemoveCallbacksTask(final Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void run()
	{
		try
		{
			handler.removeCallbacks(this);
		}
		catch (Exception ignored) {}
	}
}
