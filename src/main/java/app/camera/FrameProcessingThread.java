/*
 * Consumer loop for the shared exchanger: it blocks on the semaphore, takes the pending frame
 * under the lock unless cancelled, passes it to the controller's frame listener, and then adds it
 * to frameQueue so the producer can recycle its buffers. It runs until stopRequested is set;
 * stopProcessingThread also sets cancelled and releases a permit so a blocked wait returns.
 */
package app.camera;

import com.talbemex.capture.camera.CameraController;
import com.talbemex.capture.camera.CameraWrapperBase;

public class FrameProcessingThread extends Thread
{
    public final FrameExchanger exchanger;
    public boolean stopRequested = false;

    public FrameProcessingThread()
    {
        this.exchanger = FrameExchanger.instance;
    }

    @Override
    public void run()
    {
        FrameData frame;
        CameraController controller = null;

        while (!stopRequested)
        {
            // wait for the next frame; a cancelled or interrupted wait yields no frame
            frame = null;
            try
            {
                exchanger.frameAvailable.acquire();
                if (!exchanger.cancelled)
                {
                    exchanger.lock.lock();
                    try
                    {
                        frame = exchanger.pendingFrame;
                        exchanger.pendingFrame = null;
                    }
                    finally
                    {
                        exchanger.lock.unlock();
                    }
                }
            }
            catch (InterruptedException e)
            {
            }

            // The controller is looked up from the global wrapper until one is found and is then
            // cached for the thread's life; a frame taken before that is neither processed nor
            // queued.
            if (controller == null)
            {
                CameraWrapperBase instance = CameraWrapperBase.instance;
                if (instance != null)
                    controller = instance.getListener();
            }
            if (controller != null && frame != null && !exchanger.cancelled)
            {
                try
                {
                    FrameListener config = controller.frameListener;
                    if (config != null)
                        config.onFrame(frame);

                }
                catch (Exception e)
                {
                    // A listener exception is only printed, and the frame is still queued, so its
                    // buffers return to the producer.
                    e.printStackTrace();
                }
                exchanger.frameQueue.add(frame);
            }
        }
    }
}
