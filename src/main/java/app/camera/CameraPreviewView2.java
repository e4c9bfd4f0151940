package app.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.talbemex.capture.camera.CameraWrapper;
import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Camera preview view backed by the camera wrapper.
 */
public class CameraPreviewView2 extends TextureView implements TextureView.SurfaceTextureListener
{
	//////////////////////////////////////////////////////////////
	//  Fields
	//////////////////////////////////////////////////////////////

	static final int MSG_START = 1000;
	static final int MSG_STOP = 1001;
	static final int MSG_SIZE = 1002;
	static final int MSG_TEXTURE = 1003;
	static final int MSG_VISIBLE = 1004;

	/**
	 * Runs on the main looper, so every message and every posted DeferredTask executes on the UI
	 * thread.
	 */
	public final PreviewHandler
			handler;
	public FrameProcessingThread
			frameThread             = null;
	public FrameExchanger
			exchanger               = null;

	public CameraWrapper
			camera                  = null;
	/**
	 * When true, onSurfaceTextureDestroyed stops the preview at once instead of queuing MSG_STOP.
	 */
	public boolean detached = false;
	/**
	 * Written under the view's lock. GONE keeps onSurfaceTextureAvailable from storing the surface
	 * or requesting a start, and ScreenStateReceiver acts only while VISIBLE.
	 */
	public int windowVisibility = View.VISIBLE;
	public boolean
			running                 = false;

	public SurfaceTexture
			surfaceTexture          = null;

	/**
	 * Non-null only while registered: it is set when the surface becomes available and cleared
	 * when the surface is destroyed.
	 */
	public BroadcastReceiver screenReceiver;

	/**
	 * Reused matrix; previewResize resets and rebuilds it before each setTransform.
	 */
	public final Matrix transform = new Matrix();
	/**
	 * Normalized rectangle in [0,1], starting as the full image. previewResize replaces it rather
	 * than mutating it.
	 */
	public RectF visibleRegion = new RectF(0f, 0f, 1f, 1f);

	/**
	 * Callback registered with the camera wrapper; adjusts the view on the UI thread.
	 */
	public final CameraCallback cameraCallback = new CameraCallback()
	{
		// Posting makes the resize run on the main looper, where previewResize has to run.
		@Override
		public void onCallback()
		{
			// run a task on UI thread to adjust the view
			handler.post(new DeferredTask(CameraPreviewView2.this));
		}
	};
	/**
	 * Indicates that capture session is normal and running
	 */
	public boolean captureActive = false;

	/**
	 * The object has been successfully initialized. True if not in Edit Mode and camera is available.
	 */
	public boolean initialized = false;

	//////////////////////////////////////////////////////////////
	//  Constructor and initialization methods
	//////////////////////////////////////////////////////////////

	public CameraPreviewView2(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Create handlers of UI thread
		handler = new PreviewHandler(this);

		// Initialize
		initialize();
	}

	/**
	 * Create and acquire rendering objects.
	 * Called from any constructor of this class.
	 */
	public final void initialize()
	{
		// In edit mode, on the Camera2 path, or with no wrapper instance, camera stays null and
		// initialized false, so startPreview and stopPreview do nothing.
		boolean enabled = !isInEditMode() &&
			!CameraWrapperBase.isCamera2ApiActive() &&
			CameraWrapperBase.instance != null;

		if (enabled)
		{
			captureActive = false;
			camera = (CameraWrapper)CameraWrapperBase.instance;
			exchanger = FrameExchanger.instance;
			setSurfaceTextureListener(this);
			initialized = true;
		}
	}

	/**
	 * Stop frame thread and clean up.
	 */
	public final void stopFrameThread()
	{
		if (frameThread != null)
		{
			// The flags are set before the release so a thread woken by the release sees the stop
			// request.
			frameThread.stopRequested = true;
			frameThread.exchanger.cancelled = true;
			frameThread.exchanger.frameAvailable.release();
			try {
				// Waits at most 500 ms; a thread still running after that is no longer referenced.
				// On interrupt the method returns early, but the finally still clears
				// frameThread.
				frameThread.join(500);
			} catch (InterruptedException e) {
				return;
			} finally {
				frameThread = null;
			}
		}
	}

	/**
	 * Start camera and frame thread.
	 * Only called from handler thread.
	 */
	public synchronized boolean startPreview()
	{
		if (camera == null)
		{
			return false;
		}

		ViewGroup parent = (ViewGroup)getParent();

		// stop frame thread if any
		stopFrameThread();
		// exchanger is non-null whenever camera is, because initialize sets both together.
		exchanger.reset();

		// register as camera client
		camera.addListener(cameraCallback);
		// set texture for preview
		CameraWrapper.PreviewTarget request = new CameraWrapper.PreviewTarget(camera);
		request.surfaceTexture = surfaceTexture;
		camera.surfaceTexture = surfaceTexture;
		// This send is outside the try, so a failure here reaches the caller without touching
		// running or captureActive.
		camera.worker.postMessage(4, request);
		try {
			// start the capture session
			camera.worker.postMessage(1, null);
			// ScreenStateReceiver reads this flag to choose between stopping and restarting.
			captureActive = true;

			camera.worker.postMessage(8, null);

			// start frame thread to catch frames
			frameThread = new FrameProcessingThread();
			frameThread.start();

			running = true;
		} catch (Exception e) {
			running = false;
			e.printStackTrace();
		}

		// true only means a start was attempted; running tells whether it got past all the steps.
		return true;
	}

	/**
	 * Stops the camera and frame thread.
	 * Resets render objects.
	 * Sets stopped state.
	 * Called from the handler thread, or directly when the view is detached.
	 */
	public synchronized void stopPreview()
	{
		if (camera == null)
		{
			return;
		}

		// An exception skips the remaining steps, but captureActive is still cleared below.
		try
		{
			// terminate frame processing
			stopFrameThread();
			if (exchanger != null)
			{
				exchanger.reset();
			}
			// stop the capture session
			camera.worker.postMessage(2, null);
			camera.removeListener(cameraCallback);
			camera.releaseCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}

		captureActive = false;
	}

	/**
	 * Request start of camera capture from UI to handler thread.
	 */
	public final void requestStart()
	{
		// Only the latest start or stop request stays queued. A pending MSG_SIZE survives a start
		// but is dropped by a stop.
		handler.removeMessages(MSG_STOP);
		handler.removeMessages(MSG_START);
		handler.removeMessages(MSG_TEXTURE);

		handler.obtainMessage(MSG_START).sendToTarget();
	}

	/**
	 * Request stop of camera capture from UI to handler thread.
	 */
	public final void requestStop()
	{
		handler.removeMessages(MSG_START);
		handler.removeMessages(MSG_STOP);
		handler.removeMessages(MSG_SIZE);
		handler.removeMessages(MSG_TEXTURE);

		handler.obtainMessage(MSG_STOP).sendToTarget();
	}

	/*
	 * Visible part of the camera image, in normalized coordinates
	 */
	public RectF getVisibleRegion()
	{
		// Returns the live object. A reference taken earlier keeps its old values after the next
		// resize.
		return visibleRegion;
	}

	//////////////////////////////////////////////////////////////////////
	//  Android view lifecycle standard events
	//////////////////////////////////////////////////////////////////////

	@Override
	public void onAttachedToWindow()
	{
		detached = false;
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow()
	{
		detached = true;
		super.onDetachedFromWindow();
	}

	/**
	 * Implements TextureView SurfaceTextureListener.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		// The receiver is registered and unregistered on the same provider context, not the view's
		// own context.
		Context context = SdkInitProvider.instance.context;
		// The null check prevents a second registration if the surface becomes available again.
		if (!isInEditMode() && screenReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ScreenStateReceiver(this);
			context.registerReceiver(screenReceiver, filter);
		}
		if (windowVisibility != View.GONE)
		{
			surfaceTexture = surface;
			if (!CameraWrapperBase.isCamera2ApiActive())
			{
				requestStart();
			}
		}
	}

	/**
	 * Implements TextureView SurfaceTextureListener.
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{

	}

	/**
	 * Implements TextureView SurfaceTextureListener.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		Context context = SdkInitProvider.instance.context;
		if (screenReceiver != null)
		{
			context.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		if (!CameraWrapperBase.isCamera2ApiActive())
		{
			// Stops synchronously on this thread instead of posting to the handler.
			if (detached)
			{
				stopPreview();
			}
			else
			{
				requestStop();
			}
		}

		// true tells TextureView to release the SurfaceTexture after this callback.
		return true;
	}

	/**
	 * Implements TextureView SurfaceTextureListener.
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{

	}

	/**
	 * Paints the stored texture black once, using a throwaway EGL display, context and window
	 * surface. Does nothing when no texture is stored.
	 */
	public void clearSurface()
	{
		if (surfaceTexture == null)
		{
			return;
		}

		// Creates a temporary EGL context only to clear the
		// SurfaceTexture to black.
		EGL10 egl = (EGL10)EGLContext.getEGL();

		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, null);

		int[] attribList = new int[] {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE, 0,
				EGL14.EGL_NONE
		};

		// At most one matching config is requested.
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		egl.eglChooseConfig(display, attribList, configs, configs.length, numConfigs);
		EGLConfig config = configs[0];

		// Client version 2 matches the ES2 renderable bit requested above.
		int[] contextAttribs = new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		EGLContext dummyContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);

		int[] attribs = {EGL14.EGL_NONE};
		EGLSurface winSurface = egl.eglCreateWindowSurface(display, config, surfaceTexture, attribs);
		// The context must be current before the GLES20 calls, which act on the current context.
		egl.eglMakeCurrent(display, winSurface, winSurface, dummyContext);

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// The swap delivers the cleared frame to the texture.
		egl.eglSwapBuffers(display, winSurface);

		// Everything created here is released before returning, and no context stays current on
		// this thread.
		egl.eglDestroySurface(display, winSurface);
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroyContext(display, dummyContext);
		egl.eglTerminate(display);
	}

	//////////////////////////////////////////////////////////////////////
	//  Android base handling of view state change events
	//////////////////////////////////////////////////////////////////////

	/**
	 * Records the window visibility, which is checked when the surface becomes available.
	 * @param visibility  One of VIEW.VISIBLE, VIEW.INVISIBLE, View.GONE
	 */
	@Override
	public void onWindowVisibilityChanged(int visibility)
	{
		// Uses the same lock as startPreview and stopPreview.
		synchronized (this)
		{
			windowVisibility = visibility;
		}

		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * Handler that forwards method calls to the outer camera view object.
	 */
	public static class PreviewHandler extends Handler
	{
		/**
		 * Weak reference to the enclosing preview view; checked before each use.
		 */
		public final WeakReference<CameraPreviewView2> owner;

		public PreviewHandler(CameraPreviewView2 view)
		{
			// do events on UI thread
			super(Looper.getMainLooper());
			owner = new WeakReference<CameraPreviewView2>(view);
		}

		@Override
		public void handleMessage(Message message)
		{
			// The view is held weakly; a message that arrives after the view is collected is
			// dropped.
			CameraPreviewView2 view = owner.get();
			if (view == null)
			{
				return;
			}

			switch (message.what)
			{
				case MSG_START:
				{
					view.startPreview();
					break;
				}
				case MSG_STOP:
				{
					view.stopPreview();
					break;
				}
				case MSG_SIZE:
				{
					// DeferredTask sends MSG_SIZE again when no preview size is available, so this
					// repeats until the camera reports one.
					view.handler.post(new DeferredTask(view));
					break;
				}
				case MSG_TEXTURE:
				{
					SurfaceEvent event = (SurfaceEvent)message.obj;
					if (event != null)
					{
						// retry later while the camera base still holds a texture
						CameraWrapperBase base = CameraWrapperBase.instance;
						// Retries every 100 ms with no limit until the base releases its texture.
						boolean textureHeld = base != null && base.surfaceTexture != null;
						if (!textureHeld)
						{
							event.camera.onSurfaceTextureAvailable(event.texture, event.width, event.height);
						}
						else
						{
							sendMessageDelayed(obtainMessage(MSG_TEXTURE, event), 100);
						}
					}
					break;
				}
				case MSG_VISIBLE:
				{
					// The listener is held weakly and is notified after a new transform and
					// visibleRegion are published.
					CameraRegistry registry = CameraRegistry.getInstance();
					if (registry != null)
					{
						WeakReference<PreviewListener> listenerRef = registry.previewListenerRef;
						PreviewListener listener = listenerRef != null ? listenerRef.get() : null;
						if (listener != null)
						{
							listener.onPreviewTransformed();
						}
					}
					break;
				}
				default:
				{
					super.handleMessage(message);
					break;
				}
			}
		}

	}

	/**
	 * Class sent as payload of MSG_TEXTURE Handler event.
	 */
	public class SurfaceEvent
	{
		public CameraPreview       camera;
		public SurfaceTexture      texture;
		public int                 width;
		public int                 height;

		public SurfaceEvent(CameraPreview camera, SurfaceTexture texture, int width, int height)
		{
			this.camera = camera;
			this.texture = texture;
			this.width = width;
			this.height = height;
		}
	}

}
