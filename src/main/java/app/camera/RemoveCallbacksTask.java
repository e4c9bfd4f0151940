/*
 * Runnable that, when run on its handler, removes any still-pending posts of this same task from
 * that handler and ignores any exception.
 */
package app.camera;

import android.os.Handler;

public class RemoveCallbacksTask implements Runnable
{
    public final Handler handler;

    public RemoveCallbacksTask(Handler handler)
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
        catch (Exception e)
        {
            //eat it
        }
    }
}
