/*
 * Runnable that does one of two jobs, chosen by which constructor built it: it fits a
 * CameraPreviewView2's texture transform to the camera preview size, or it loads stored metrics
 * into a MetricsReporter and logs an app start. The preview view's handler posts the resize task
 * on the main looper. If the camera wrapper has no preview size yet, previewResize re-sends
 * MSG_SIZE, and that message posts a fresh task, so the resize retries until a size exists. A
 * finished resize stores the transform and visible region on the view, then sends MSG_VISIBLE so
 * the registered preview listener is told.
 */
package app.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.WindowManager;

import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import app.resolve.ClientInfo;
import app.metrics.MetricsReporter;

/**
 * Task object: fits the camera preview to its view, or loads the stored metrics.
 */
public class DeferredTask implements Runnable
{
	/**
	 * PREVIEW_RESIZE or LOAD_METRICS; run casts target to the matching type, so the two fields
	 * must come from the same constructor.
	 */
	public final int             taskType;
	public final Object          target;

	// Tasks
	static final int

			PREVIEW_RESIZE = 0,
			LOAD_METRICS = 1;

	public DeferredTask(CameraPreviewView2 view)
	{
		taskType = PREVIEW_RESIZE;
		target = view;
	}

	public DeferredTask(MetricsReporter reporter)
	{
		taskType = LOAD_METRICS;
		target = reporter;
	}

	/**
	 * Generic task method.
	 */
	@Override
	public void run()
	{
		// Any type other than PREVIEW_RESIZE falls through to loadMetrics.
		switch (taskType)
		{
			case PREVIEW_RESIZE:
				previewResize();
				break;
			default:
				loadMetrics();
				break;
		}
	}

	/**
	 * Must be called on UI thread to change size of view
	 */
	public void previewResize()
	{
		// A null wrapper or null preview size both take the retry branch below.
		CameraWrapperBase camera = CameraWrapperBase.instance;
		Point previewSize = camera != null ? camera.getPreviewSize() : null;
		if (previewSize != null)
		{
			CameraPreviewView2 view = (CameraPreviewView2) target;
			int imageWidth = previewSize.x;
			int imageHeight = previewSize.y;
			Matrix transform = view.transform;
			transform.reset();

			Context context = SdkInitProvider.instance.context;
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// getRotation returns 0 to 3, so multiplying by 90 gives degrees; with no
			// WindowManager the display counts as unrotated.
			int surfaceRotation = 0;
			if (wm != null)
			{
				int deviceOrientation = wm.getDefaultDisplay().getRotation();
				surfaceRotation = deviceOrientation * 90;
			}
			int sensorOrientation = CameraWrapperBase.instance != null ? CameraWrapperBase.instance.getDisplayOrientation() : 0;

			// render surface dimensions should match the device display
			final int viewWidth = view.getWidth();
			final int viewHeight = view.getHeight();

			// rotation that undoes the display rotation
			final int rotation = (360 - surfaceRotation) % 360;

			// dimensions of pre-rotated camera preview image
			final boolean swapDimensions = ((sensorOrientation == 90) || (sensorOrientation == 270));
			final boolean flipDimensions = ((rotation == 90) || (rotation == 270));

			// Example: a 640x480 preview, sensor at 90, a 1080x1920 view, no display rotation.
			// Swap is true, so widthScale = 1080/480 = 2.25 and heightScale = 1920/640 = 3.0.
			final float widthScale = (float)viewWidth / (float)(swapDimensions ? imageHeight : imageWidth);
			final float heightScale = (float)viewHeight / (float)(swapDimensions ? imageWidth : imageHeight);

			// camera to surface scaling
			final float scale = Math.max(widthScale, heightScale);
			// Scaling by the larger factor fills the view and crops the other axis; in the example
			// xs = 3.0/2.25 ≈ 1.333 and ys = 1, and xOffset = (1080 - 1440)/2 = -180 centres the
			// wider image.
			final float xs = scale / widthScale;
			final float ys = scale / heightScale;
			transform.setScale(xs, ys);

			// image/surface alignment
			final float xOffset = ((viewWidth - (int)(xs * viewWidth)) / 2.f);
			final float yOffset = ((viewHeight - (int)(ys * viewHeight)) / 2.f);
			transform.postTranslate(xOffset, yOffset);

			// post-scale rotation
			transform.postRotate(rotation, viewWidth / 2F, viewHeight / 2F);

			// image dimensions after scaling
			final float xImageScaled = (swapDimensions ? imageHeight : imageWidth) / xs;
			final float yImageScaled = (swapDimensions ? imageWidth : imageHeight) / ys;

			// visible region (centered, as fractions of the image)
			float x1 = (1f - xImageScaled / (swapDimensions == flipDimensions ? imageWidth : imageHeight)) / 2f;
			// In the example xImageScaled = 480/1.333 = 360 and swap differs from flip, so x1 = (1
			// - 360/480)/2 = 0.125 and y1 = (1 - 640/640)/2 = 0, giving region (0.125, 0, 0.875,
			// 1).
			float y1 = (1f - yImageScaled / (swapDimensions == flipDimensions ? imageHeight : imageWidth)) / 2f;

			final float minMargin = 0.15f;
			final float maxMargin = 0.425f;
			// A visible span under 15% is replaced by a margin of 0.425, which leaves the central
			// 15% band.
			if (1f - 2f * x1 < minMargin)
			{
				// visible width too small
				x1 = maxMargin;
			}

			if (1f - 2f * y1 < minMargin)
			{
				// visible height too small
				y1 = maxMargin;
			}

			view.visibleRegion = new RectF(x1, y1, 1f - x1, 1f - y1);
			view.setTransform(transform);
			// The region is stored before this message, so the listener reads the new value.
			view.handler.obtainMessage(CameraPreviewView2.MSG_VISIBLE).sendToTarget();
		}
		else
		{
			// Clearing pending MSG_SIZE first keeps only one retry queued.
			CameraPreviewView2 view = (CameraPreviewView2) target;
			view.handler.removeMessages(CameraPreviewView2.MSG_SIZE);
			view.handler.obtainMessage(CameraPreviewView2.MSG_SIZE).sendToTarget();
		}


	}

	/**
	 * Reads the stored versions for this app from the metrics file, then logs the app start.
	 */
	public void loadMetrics()
	{
		MetricsReporter reporter = (MetricsReporter) target;
		reporter.appInfo.loadAppInfo();
		ClientInfo info = reporter.appInfo;
		reporter.appVersion = info.appVersion;
		reporter.sdkVersion = info.sdkVersion;
		// Stored versions stay empty unless a saved entry for appKey is found below.
		MetricsReporter.storedSdkVersion = "";
		MetricsReporter.storedAppVersion = "";

		String directoryPath;
		try
		{
			directoryPath = SdkInitProvider.instance.context.getDir("Metrics", Context.MODE_PRIVATE).getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			directoryPath = "";
		}
		String filePath = directoryPath + "/AppMetrics";

		boolean exists;
		try
		{
			exists = new File(directoryPath == null ? "" : directoryPath, "AppMetrics").exists();
		} catch (Exception e) {
			e.printStackTrace();
			exists = false;
		}

		// A missing file is still read when its directory exists or can be created; the open then
		// fails and the existing metricsMap is kept.
		boolean ready = true;
		if (!exists)
		{
			boolean directory;
			try
			{
				File file = new File(directoryPath == null ? "" : directoryPath);
				if (!file.isDirectory())
				{
					file.mkdirs();
				}
				directory = file.isDirectory();
			} catch (Exception e) {
				e.printStackTrace();
				directory = false;
			}
			if (!directory)
			{
				ready = false;
			}
		}

		if (ready)
		{
			HashMap loaded = null;
			FileInputStream stream = null;
			try
			{
				// Any read or cast failure leaves loaded null rather than aborting the task.
				stream = new FileInputStream(filePath);
				ObjectInputStream input = new ObjectInputStream(stream);
				loaded = (HashMap) input.readObject();
				try
				{
					input.close();
					stream.close();
				} catch (Exception e) {
					// the map has already been read
				}
			} catch (Exception e) {
				// no readable stored metrics; the file is closed if it was opened
				try
				{
					if (stream != null)
					{
						stream.close();
					}
				} catch (Exception closeError) {
				}
			}
			if (loaded != null)
			{
				reporter.metricsMap = loaded;
			}
			// The saved entry maps version keys to strings; a missing key becomes an empty string.
			Map entry = (Map) reporter.metricsMap.get(reporter.appKey);
			if (entry != null)
			{
				String appVersion = (String) entry.get("AppMetricsAppVersion");
				MetricsReporter.storedAppVersion = appVersion == null ? "" : appVersion;
				String sdkVersion = (String) entry.get("AppMetricsDmsVersion");
				MetricsReporter.storedSdkVersion = sdkVersion != null ? sdkVersion : "";
			}
		}
		// The app start is logged on every path, whether or not stored metrics were read.
		reporter.logEvent("appstart");
	}

}
