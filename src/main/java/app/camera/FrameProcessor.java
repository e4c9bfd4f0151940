package app.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

import com.talbemex.capture.camera.ImageFormat;

/**
 * Base class for frame receiver
 */
public abstract class FrameProcessor
{
	/**
	 * maxPending is fixed per instance. pendingCount starts at 0 and is public.
	 */
	public final int maxPending;
	public int pendingCount;

	public FrameProcessor(int maxPending) {
		this.maxPending = maxPending;
		this.pendingCount = 0;
	}

	@SuppressWarnings("SameReturnValue")
	abstract public boolean accept();

	@SuppressWarnings("unused")
	abstract public void onFrame(Image image, ImageFormat format, CaptureResult metadata);

}
