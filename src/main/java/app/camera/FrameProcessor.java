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
	 * mode is fixed per instance. state starts at 0 and is public.
	 */
	public final int mode;
	public int state;

	public FrameProcessor(int mode) {
		this.mode = mode;
		this.state = 0;
	}

	@SuppressWarnings("SameReturnValue")
	abstract public boolean isReady();

	@SuppressWarnings("unused")
	abstract public void onFrame(Image image, ImageFormat format, CaptureResult metadata);

}
