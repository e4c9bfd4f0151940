/*
 * Builds a vertical layout whose single child is a frame that stacks a camera preview, an aiming
 * view, a loading spinner, an optional mask and a relative-layout overlay holding an audio
 * visualizer and rotating help text, all chosen from XML attributes in the constructor. Camera
 * frames reach the decoder through frameListener while detection is enabled. scheduleDecode
 * debounces repeated results against per-source Timestamped caches before submitting a resolve
 * task to the scanner's executor. Visibility changes and the help prompt cycle are posted to
 * DetectorHandler on the main looper, which reads the shared fields resultPending, showAimingView,
 * helpPromptIds and helpPromptIndex. Camera queries go through the static
 * CameraWrapperBase.instance, and only when cameraSource was created.
 */
package com.talbemex.dis;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import progress.ProgressTarget;

import app.camera.CameraCallback;
import app.camera.CameraPreview;
import app.camera.FrameData;
import app.camera.FrameListener;

import com.talbemex.capture.camera.CameraController;
import com.talbemex.capture.camera.CameraErrorListener;
import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.dis.internal.views.RotationMaskView;
import com.talbemex.dis.internal.views.SpinnerView;
import com.talbemex.dis.internal.views.VisualizerOverlay;
import com.talbemex.dlsp.R;

import config.DetectionSettings;

import y1.ResolveStatus;

import app.expiry.Timestamped;

import audioreader.AudioReader;

import listener.DetectionListener;
import scanner.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import licensing.LicenseInfo;

import app.resolve.ResolverExecutor;

import app.request.ScanRequest;

import app.scanner.ScanException;
import app.scanner.ScanListener;
import app.scanner.ScanTypes;

import solver.IntUtils;

import support.ErrorDisplay;
import support.TapFocusController;

import videocapture.VideoCaptureReader;

/**
 * <p>
 * Drop-in detection view.
 * </p>
 * <p>
 * This view stacks the following components, from back to front:
 * </p>
 * <ul>
 * <li>The camera preview.</li>
 * <li>An aiming view, either the default spinner or a custom layout, hidden while a result is pending
 * or when disabled with {@link #setShowAimingView(boolean)}.</li>
 * <li>A loading spinner shown while a result is pending.</li>
 * <li>An optional overlay view.</li>
 * <li>An optional visualizer for audio detection.</li>
 * <li>An optional text box cycling through help prompts, replaceable with
 * {@link #setHelpPromptText(int...)}.</li>
 * </ul>
 */
public class DMSDetectorView extends LinearLayout implements View.OnTouchListener {

  /**
   * @exclude
   */
  public enum DetectorError {
    None,
    NoCamera,
    Unexpected_Camera_Error,
    Invalid_License_Key,
    Resolver_Service_Not_Available,
    Unsupported_Resolver,
    Invalid_Credentials,
    Network_Error,
    Camera_Reader_Error,
    Audio_Reader_Error,
    Already_Initialized,
    Already_Released
  }

  public CameraController cameraSource = null; // used to create capture session
  public AudioReader audioReader = null;
  public VideoCaptureReader decoder = null; // used to read the capture session
  public ResolveStatus scanner = null; // used to resolve identified codes

  public String licenseKey;
  public DetectionSettings detectionSettings;
  public LicenseInfo license;
  public boolean initialized = false;
  public Worker worker = null;
  public boolean imageOnly;
  public CameraPreview cameraPreview = null;
  public FrameLayout contentFrame = null;
  public ResultCallback detectionStateHolder = null;
  public WeakReference<DetectionListener> notifyListener = null;
  public View progressBar = null;
  /**
   * Set by scheduleDecode only when a spinner exists; LAYOUT_CHANGE then shows the spinner and
   * hides the aiming view while it is true.
   */
  public boolean resultPending = false;
  public View aimingView = null;
  /**
   * The aiming view is visible only when this is true and resultPending is false, as combined in
   * LAYOUT_CHANGE.
   */
  public boolean showAimingView = true;
  public VisualizerOverlay visualizerView = null;
  public RotationMaskView overlayView = null;
  /**
   * Clamped to -25..25 in the constructor and read in onLayout as a percentage of the view height
   * by which the spinner is shifted.
   */
  public int previewOffset;

  public TextView helpTextView = null;
  /**
   * Final and set from the showPrompts attribute; when false, no prompt view is inflated,
   * setHelpPromptText posts nothing and visualizerBelowPrompts is forced off.
   */
  public final boolean helpTextEnabled;

  public boolean tapFocusEnabled = true;
  public boolean overlayEnabled = false;

  @SuppressWarnings("FieldCanBeLocal")
  public TapFocusController tapFocusController;

  public boolean detectionEnabled = true;
  public boolean helpPromptsActive = false;
  /**
   * Static fields are initialized before instance fields, so the default list declared further
   * down is already set here; setHelpPromptText swaps in a new list instead of changing this
   * fixed-size one.
   */
  public List<Integer> helpPromptIds = helpPromptResources;
  /**
   * Index into helpPromptIds of the shown prompt; ANIMATE_HELP_TEXT pre-increments it and wraps to
   * 0 at the list size.
   */
  public int helpPromptIndex = 0;

  //cached result objects, compared to see if we should create a new task
  public Timestamped audioResult;
  /**
   * One cache per source, so audio and camera results are debounced independently.
   */
  public Timestamped cameraResult;

  public final ReaderListener detectionListener = new ReaderListener(this);

  /**
   * Called for each camera frame; frames are dropped, not queued, while decoder is null or
   * detection is disabled, and a ScanException is only printed so later frames still go through.
   */
  public final FrameListener frameListener = new FrameListener() {
    @Override
    public void onFrame(FrameData data) {
      try {
        if (decoder != null && detectionEnabled) {
          decoder.processFrame(data);
        }
      } catch (ScanException e) {
        e.printStackTrace();
      }
    }
  };

  public final CameraErrorCallback cameraEventListener = new CameraErrorCallback(this);

  /**
   * The listener is held weakly, so it is notified only while it has not been collected.
   */
  public final CameraCallback cameraCallback = new CameraCallback() {
    @Override
    public void onCallback() {
      if (notifyListener != null) {
        DetectionListener consumer = notifyListener.get();
        if (consumer != null) {
          consumer.onNotify();
        }
      }
    }
  };

  public final ErrorDisplay previewController;


  /**
   * @exclude
   */
  public DMSDetectorView(Context context, AttributeSet attrs) {
    super(context, attrs);

    final RectF MAX_RECT = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    previewController = new ErrorDisplay(context);
    boolean visualizerBelowPrompts;
    boolean showLoading;
    boolean aimingEnabled;
    int userLayout;
    int aimingLayoutId;

    // The typed array is recycled in the finally block even if reading an attribute throws.
    TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DMSDetectorView, 0, 0);
    try {
      imageOnly = styledAttributes.getBoolean(R.styleable.DMSDetectorView_imageOnly, false);
      // Row index into layoutRules, 0 to 5; rows 0 to 3 are the four corners.
      userLayout = styledAttributes.getInteger(R.styleable.DMSDetectorView_visualizerCorner, 0);
      visualizerBelowPrompts = styledAttributes.getBoolean(R.styleable.DMSDetectorView_visualizerBelowPrompts, false);
      helpTextEnabled = styledAttributes.getBoolean(R.styleable.DMSDetectorView_showPrompts, false);
      tapFocusEnabled = styledAttributes.getBoolean(R.styleable.DMSDetectorView_focusOnTap, true);
      overlayEnabled = styledAttributes.getBoolean(R.styleable.DMSDetectorView_showMask, false);
      aimingLayoutId = styledAttributes.getResourceId(R.styleable.DMSDetectorView_aimingLayout, 0);
      previewOffset = styledAttributes.getInteger(R.styleable.DMSDetectorView_aimingOffset, 0);
      showLoading = styledAttributes.getBoolean(R.styleable.DMSDetectorView_showSpinner, true);
      aimingEnabled = styledAttributes.getBoolean(R.styleable.DMSDetectorView_showAiming, true);
      // Placing the visualizer below the prompts needs the prompt view as an anchor, so without
      // prompts the option is dropped.
      if (!helpTextEnabled) {
        visualizerBelowPrompts = false;
      }
      // Rows 0 and 1 are the top corners; adding 4 picks rows 4 and 5, which keep only the left or
      // right rule so that the BELOW rule added later sets the vertical position. Example: corner
      // 1 with visualizerBelowPrompts becomes row 5, ALIGN_PARENT_RIGHT alone.
      if (userLayout < 2 && visualizerBelowPrompts) {
        userLayout += 4;
      }
      // Example: an attribute of 40 becomes 25 and -30 becomes -25.
      if (previewOffset > 25) {
        previewOffset = 25;
      } else if (previewOffset < -25) {
        previewOffset = -25;
      }
      int mode = styledAttributes.getInteger(R.styleable.DMSDetectorView_visualizerMode, 0);

      // Attribute value 1 gives visualizerMode 2, which inflates a visualizer layout; any other
      // value gives 1, which skips the visualizer and, without prompts, the whole overlay.
      if (mode != 1) {
        visualizerMode = 1;
      } else {
        visualizerMode = 2;
      }
    } finally {
      styledAttributes.recycle();
    }

    setOrientation(VERTICAL);
    try {

      // In the layout editor no camera is opened, so cameraSource stays null and every camera
      // getter returns its empty value.
      if (!isInEditMode()) {
        try {
          // If this throws SecurityException, cameraSource stays null and the view runs without a
          // camera.
          cameraSource = new CameraController(CameraController.CameraApi.Camera2, null, null, null, null, null, null, null);
        } catch (SecurityException se) {
          se.printStackTrace();
        }
      }
      LayoutInflater inflater = LayoutInflater.from(context);
      // True only for rows 0 and 1, whose first rule aligns to the top; rows 4 and 5 start with a
      // left or right rule.
      boolean viewUsesVariableRules = layoutRules[userLayout][0] == RelativeLayout.ALIGN_PARENT_TOP;

      contentFrame = new FrameLayout(context, attrs);
      // With height 0 and weight 0.4 in this vertical layout, the frame's height comes from the
      // weight.
      contentFrame.setLayoutParams(new LayoutParams(
              LayoutParams.MATCH_PARENT, 0, 0.4f));

      cameraPreview = new CameraPreview(context, attrs);
      cameraPreview.setLayoutParams(new LayoutParams(
              LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      cameraPreview.setKeepScreenOn(true);

      // Added first, so the preview is drawn behind every later child of the frame.
      contentFrame.addView(cameraPreview);

      // Aiming view: a custom layout from the attributes or the default spinner
      if (aimingEnabled) {
        // A resource id of 0 means no custom aiming layout was given.
        if (aimingLayoutId == 0) {
          aimingView = new SpinnerView(context, attrs);
        } else {
          // Inflated without attaching so that the frame's layout params are generated; the view
          // is added to the frame a few lines below.
          aimingView = inflater.inflate(aimingLayoutId, contentFrame, false);
        }

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(lp);
        centered.gravity = Gravity.CENTER;
        aimingView.setLayoutParams(centered);
        aimingView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // A ProgressTarget aiming view also receives the clamped offset.
        if (previewOffset != 0 && aimingView instanceof ProgressTarget) {
          ((ProgressTarget) aimingView).setProgress(previewOffset); }
        contentFrame.addView(aimingView);
      }

      if (showLoading) {
        // Loading spinner, centered and hidden until a result is pending
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        // INVISIBLE keeps the spinner laid out, so onLayout can read its top before it is first
        // shown.
        bar.setVisibility(INVISIBLE);
        bar.getIndeterminateDrawable().setColorFilter(
                context.getResources().getColor(R.color.dis_spinner),
                PorterDuff.Mode.SRC_IN);
        progressBar = bar;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));

        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        contentFrame.addView(progressBar);
      }

      if (overlayEnabled) {
        overlayView = new RotationMaskView(context, attrs);
        overlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentFrame.addView(overlayView);
      }

      // overlay helptext and visualizer (if enabled) on top of the camera preview
      RelativeLayout visualizerHelpTextOverlay;
      // The overlay exists only when there is a visualizer or help text to hold.
      if (visualizerMode == 1 && !helpTextEnabled) {
        visualizerHelpTextOverlay = null;
      } else {
        visualizerHelpTextOverlay = new RelativeLayout(context, attrs);
        visualizerHelpTextOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      }

      View v;
      if (visualizerMode != 1) {
        int idx = IntUtils.zeroBased(visualizerMode);
        // Inflating with a root attaches the layout and returns that root, so v is the overlay and
        // the visualizer is found inside it.
        v = inflater.inflate(visualizerLayouts[idx], visualizerHelpTextOverlay);
        View indicator = v.findViewById(R.id.visualizer);
        RelativeLayout.LayoutParams indicatorLP = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        for (int arg : layoutRules[userLayout]) {
          indicatorLP.addRule(arg);
        }
        // Anchors the visualizer under the prompt view, which is inflated into the same overlay
        // below.
        if (visualizerBelowPrompts) {
          indicatorLP.addRule(RelativeLayout.BELOW,R.id.help_textview);
        }
        indicator.setLayoutParams(indicatorLP);
        visualizerView = new VisualizerOverlay(context, v, attrs, R.id.visualizer);
      } else {
        v = null;
      }

      if (helpTextEnabled) {
        // Inflating returns the overlay root, so findViewById picks out the text view just added.
        helpTextView = inflater.inflate(R.layout.help_prompts, visualizerHelpTextOverlay).findViewById(R.id.help_textview);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)helpTextView.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The text goes under the visualizer only when the visualizer sits in a top corner and is
        // not itself below the text; otherwise it is pinned to the top, so the two never point
        // BELOW at each other.
        if (v != null && viewUsesVariableRules && !visualizerBelowPrompts) {
          lp.addRule(RelativeLayout.BELOW,R.id.visualizer);
        } else {
          lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        helpTextView.setLayoutParams(lp);
      }

      if (visualizerHelpTextOverlay != null) {
        contentFrame.addView(visualizerHelpTextOverlay);
      }
      // The frame is the only child of this layout.
      addView(contentFrame);
      // Allow tapping the preview to trigger autofocus
      contentFrame.setOnTouchListener(this);

      if (!isInEditMode()) {
        tapFocusController = new TapFocusController(context, cameraPreview);
      }

      // A 1-pixel black stroke drawn as the view's background border.
      ShapeDrawable drawable = new ShapeDrawable(new RectShape());
      drawable.getPaint().setColor(Color.BLACK);
      drawable.getPaint().setStyle(Paint.Style.STROKE);
      drawable.getPaint().setStrokeWidth(1.0f);
      setBackgroundDrawable(drawable);
      resultPending = false;
      showAimingView = true;
    } catch (Exception e) {
      Log.e("DMSDetectorView", "DISDropInView constructor", e);
    }
  }

  public Point getCameraResolution() {
    // Returns null when no camera controller was created or the wrapper instance is not set.
    return this.cameraSource!=null && CameraWrapperBase.instance != null ? CameraWrapperBase.instance.getPreviewSize()
            : null;
  }

  /**
   * @exclude
   */
  public int getCameraRotation() {
    // 90 is returned when a controller exists but the wrapper is not yet set; 0 when there is no
    // controller.
    if (this.cameraSource != null) {
      return CameraWrapperBase.instance != null ?
              CameraWrapperBase.instance.getDisplayOrientation()
              : 90;
    }
    return 0;
  }

  public final void requestRedraw() {
    // Posted so the visibility update runs on the main thread whatever thread calls this.
    uiHandler.obtainMessage(DetectorHandler.LAYOUT_CHANGE).sendToTarget();
  }

  /**
   * Does nothing until a scanner is set.
   */
  public final void scheduleDecode(ScanRequest caller, boolean audio) {
    if (scanner == null) {
      return;
    }

    boolean scheduleCandidate = false;
    Timestamped cacheTest = audio ? audioResult : cameraResult;
    if (cacheTest != null) {
      // Compares payload values, so an equal payload from a new request object counts as the same
      // result.
      boolean sameSettings = cacheTest.source.payload.value.equals(caller.payload.value);
      // Audio results are not debounced by time
      boolean debounceDisabled = cacheTest.source.symbology == ScanTypes.AudioSymbology.Audio_Talbemex;
      // the cached result is still valid while its timeout has not run out
      boolean sameResultExpired = (cacheTest.timeout ==0||System.currentTimeMillis() - cacheTest.timestamp >= cacheTest.timeout);
      // Example of the timed branch: timeout 3000 and a cached timestamp of 1000; the same payload
      // at 2500 is not expired, so only the timestamp moves to 2500; at 5600 it is expired and a
      // new task is scheduled. A timeout of 0 always counts as expired.
      if (debounceDisabled) {
        scheduleCandidate =  !sameSettings;
      } else if (sameSettings && !sameResultExpired) {
        // same result within its timeout: only refresh the cache timestamp
        cacheTest.timestamp = System.currentTimeMillis();
      } else {
        // reschedule the decode when the previous result was different or expired
        scheduleCandidate = true;
      }
    } else {
      scheduleCandidate = true;
    }
    // The new request replaces the cache entry, so later calls compare against it.
    if (scheduleCandidate) {
      if (audio)
        audioResult = new Timestamped(caller);
      else
        cameraResult = new Timestamped(caller);

      // resultPending is raised only when there is a spinner to show.
      if (progressBar != null) {
        resultPending = true;
        requestRedraw();
      }
      ResolveStatus handler = this.scanner;
      ResolverExecutor resolver = handler.engine;
      // The task reports through the scanner's callback, using the resolver's client and info.
      ResolverExecutor.ResolveSymbolTask task =
              new ResolverExecutor.ResolveSymbolTask(resolver.client, resolver.info, caller, handler.callback);
      Future resultOp = resolver.executor.submit(task);
      // The future is kept in the resolver's task list next to the executor it ran on.
      resolver.tasks.add(resultOp);
    }
  }

  /**
   * @return bitwise OR of the symbology flags of the active readers
   */
  public int getActiveSymbologies() {
    int bitFlag = 0;
    // Example: decoder flags 0x1 and audio reader flags 0x4 give 0x5.
    if (decoder != null) bitFlag |= decoder.flags;
    if (audioReader != null) bitFlag |= audioReader.flags;
    return bitFlag;
  }

  public String getSdkVersion() {
    return "3.3";
  }

  public boolean getDetectionEnabled() {
    return detectionEnabled;
  }

  /**
   * Determines if there is a camera with an available flash/torch on it.
   *
   * @return true there is a camera attached and it has an available flash.
   */
  public boolean getIsTorchAvailable() {
    return this.cameraSource!=null
            && CameraWrapperBase.instance != null
            && CameraWrapperBase.instance.isFlashAvailable();
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // The offset is applied only when the layout bounds changed.
    if (changed) {
      if (progressBar != null && previewOffset != 0) {
        float height = b-t; // current height, not scaled for previewOffset
        float pos = progressBar.getTop(); // laid-out top, without the translation set last time
        // Example: height 1000, previewOffset -20 and a laid-out top of 480 put the spinner at y
        // 280.
        pos += height * previewOffset / 100.0f; // scale up or down
        progressBar.setY(pos);
      }
      // Set up the visualizer if we'll be using it
      if (audioReader != null && visualizerView != null && visualizerView.getVisibility() == View.VISIBLE)
        visualizerView.startWave();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only ACTION_DOWN triggers focus, so one tap gives one autofocus request.
    if (tapFocusEnabled && cameraSource != null && v == contentFrame && event.getAction() == MotionEvent.ACTION_DOWN) {
      try {
        CameraWrapperBase wrapper = CameraWrapperBase.instance;
        if (wrapper != null) {
          wrapper.triggerAutoFocus();
        }
      } catch (SecurityException se) {
        se.printStackTrace();
      }
    }
    // Returning false leaves the event to other handlers after performClick.
    v.performClick();
    return false;
  }

  /**
   * Read by frameListener on every frame; while disabled, frames are dropped rather than buffered.
   */
  public void setDetectionEnabled(boolean enabled) {
    if (enabled) {
      if (!detectionEnabled) {
        detectionEnabled = true;
      }
    } else {
      if (detectionEnabled) {
        detectionEnabled = false;
      }
    }
  }

  /**
   * Replace the list of rotating help text resources and restart the rotation.
   *
   * @param stringIds IDs of the help prompts to cycle through.
   */
  public void setHelpPromptText(int... stringIds) {
    // Pending fade messages of the old cycle are removed so two cycles never run at once.
    uiHandler.removeMessages(DetectorHandler.UPDATE_HELP_TEXT);
    uiHandler.removeMessages(DetectorHandler.ANIMATE_HELP_TEXT);
    ArrayList<Integer> newHelpPromptIds = new ArrayList<>();
    // Example: two ids give index 2; the next ANIMATE_HELP_TEXT raises it to 3, which wraps to 0
    // and shows the first new prompt.
    for (int id : stringIds) {
      newHelpPromptIds.add(id);
    }
    helpPromptIds = newHelpPromptIds;
    helpPromptIndex = newHelpPromptIds.size(); // the next ANIMATE_HELP_TEXT message wraps the index to 0
    // With prompts disabled the list is stored but no cycle is started.
    if (helpTextEnabled) {
      uiHandler.obtainMessage(DetectorHandler.UPDATE_HELP_TEXT).sendToTarget();
    }
  }

  /**
   * @param imageOnly - limits frame size to 1280x720p
   */
  public void setImageOnly(boolean imageOnly) {
    this.imageOnly = imageOnly;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  /**
   * Set the listener notified of view events. The listener is held weakly.
   *
   * @param setupRef instance of a delegate for handling
   *                 callbacks i.e. the MainActivity class or subclass
   */
  public void setNotifyListener(DetectionListener setupRef) {
    // Held weakly, so the host must keep its own reference for callbacks to arrive.
    notifyListener = new WeakReference<>(setupRef);
  }

  /**
   * Show or hide the aiming view.
   * @param showLoadingView boolean
   */
  public void setShowAimingView(boolean showLoadingView) {
    showAimingView = showLoadingView;
    // Visibility is applied on the main thread through LAYOUT_CHANGE.
    requestRedraw();
  }

  /**
   * Enable or disable tap-to-focus on the camera preview.
   *
   * @param enabled user-tap setFocus interaction is enabled/disabled by user.
   */
  public void setTapFocusState(boolean enabled) {
    tapFocusEnabled = enabled;
  }

  /**
   * Turn the camera torch on or off.
   *
   * @param isOn is the light to be on
   */
  public void setTorchOn(final boolean isOn) {
    try {
      // The torch is only set when a controller exists and the wrapper instance is set.
      if (cameraSource != null && CameraWrapperBase.instance != null )
        CameraWrapperBase.instance.setTorch(isOn);
    } catch (SecurityException se) {
      se.printStackTrace();
    }
  }

  /**
   * An instance field initializer, so it exists before the constructor body runs; it is bound to
   * the main looper whatever thread builds the view.
   */
  public final DetectorHandler uiHandler = new DetectorHandler(this);
  @SuppressWarnings("FieldCanBeLocal")
  public final int visualizerMode;

  /**
   * Indexed by IntUtils.zeroBased(visualizerMode), which is only called when visualizerMode is not
   * 1.
   */
  public static final int[] visualizerLayouts = new int[]{
          0, R.layout.visualizer_mic
  };
  /**
   * RelativeLayout rules for placing the visualizer, selected by the layout attribute.
   */
  public static final int[][] layoutRules = new int[][] {
          { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT},
          { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT},
          { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT},
          { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT},
          { RelativeLayout.ALIGN_PARENT_LEFT},
          { RelativeLayout.ALIGN_PARENT_RIGHT}
  };

  // default rotating help prompts
  public static final List<Integer> helpPromptResources = Arrays.asList(
          R.string.prompt_distance,
          R.string.prompt_light,
          R.string.prompt_focus
  );

  /**
   * Reader listener of the view; the dispatcher reaches the view through it.
   */
  public static class ReaderListener implements ScanListener {
    /**
     * Back reference to the view this listener was created for.
     */
    public final DMSDetectorView view;

    public ReaderListener(DMSDetectorView view) {
      this.view = view;
    }
  }

  /**
   * Camera error listener of the view; the camera controller reports through the view's notifier.
   */
  public static class CameraErrorCallback implements CameraErrorListener {
    /**
     * Back reference to the view this listener was created for.
     */
    public final DMSDetectorView view;

    public CameraErrorCallback(DMSDetectorView view) {
      this.view = view;
    }
  }

  /**
   * Background worker that the host stops on teardown.
   */
  public static class Worker {
    /**
     * Flag and thread handle of the background work, read by the host on teardown.
     */
    public boolean cancelled;
    public Thread thread;
  }

  /**
   * Main-thread handler for the aiming view visibility and the help prompt rotation.
   */
  public static class DetectorHandler extends Handler {
    final static int LAYOUT_CHANGE = 1;
    final static int ANIMATE_HELP_TEXT = 101;
    final static int UPDATE_HELP_TEXT = 102;
    /**
     * Each fade takes 250 ms and a prompt then stays fully shown for 6000 ms, so one prompt takes
     * about 6500 ms.
     */
    final static long FADE_DURATION_MS = 250L;
    final static long CYCLE_DURATION_MS = 6000L;

    /**
     * Held weakly so delayed messages do not keep a detached view alive.
     */
    public final WeakReference<DMSDetectorView> viewRef;

    public DetectorHandler(DMSDetectorView view) {
      super(Looper.getMainLooper());
      this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void handleMessage(Message msg) {
      DMSDetectorView view = viewRef.get();
      // Once the view is collected the message is dropped, which also ends the prompt cycle.
      if (null == view) {
        return;
      }

      switch (msg.what) {
        case LAYOUT_CHANGE:
          // Aiming view and spinner take opposite visibility from resultPending.
          boolean showAimingView = view.showAimingView && !view.resultPending;
          if (view.aimingView != null) {
            view.aimingView.setVisibility( showAimingView ? VISIBLE : INVISIBLE);
          }
          if (view.progressBar != null) {
            view.progressBar.setVisibility( view.resultPending ? VISIBLE : INVISIBLE);
          }
          break;

        case UPDATE_HELP_TEXT:
          // The text fades out first, and the swap happens only after the fade ends, while it is
          // invisible.
          final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view.helpTextView, "alpha", 1, 0);
          AnimatorSet fadeAnim = new AnimatorSet();
          fadeAnim.play(fadeOut);
          fadeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
              // Chains to the next step: change the text and fade it back in.
              DetectorHandler.this.obtainMessage(ANIMATE_HELP_TEXT).sendToTarget();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
          });
          fadeAnim.setDuration(FADE_DURATION_MS);
          fadeAnim.setInterpolator(new LinearInterpolator());
          fadeAnim.start();
          break;

        case ANIMATE_HELP_TEXT:
          // Example: with three prompts and index 2, the pre-increment gives 3, which wraps to 0.
          if (++view.helpPromptIndex >= view.helpPromptIds.size()) {
            view.helpPromptIndex = 0;
          }
          if (view.helpTextView != null) {
            view.helpTextView.setText(view.helpPromptIds.get(view.helpPromptIndex));
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view.helpTextView, "alpha", 0, 1);
            AnimatorSet fadeInAnim = new AnimatorSet();
            fadeInAnim.play(fadeIn);
            fadeInAnim.addListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animator) {
              }

              @Override
              public void onAnimationEnd(Animator animator) {
                // Schedules the next fade-out after the pause; setHelpPromptText removes this
                // message to restart the cycle.
                Message replace = DetectorHandler.this.obtainMessage(UPDATE_HELP_TEXT);
                DetectorHandler.this.sendMessageDelayed(replace, CYCLE_DURATION_MS);
              }

              @Override
              public void onAnimationCancel(Animator animator) {
              }

              @Override
              public void onAnimationRepeat(Animator animator) {
              }
            });
            fadeInAnim.setDuration(FADE_DURATION_MS);
            fadeInAnim.setInterpolator(new LinearInterpolator());
            fadeInAnim.start();
          }
          break;

        default:
          // Other message codes are left to the base handler.
          super.handleMessage(msg);
      }
    }
  }

}
