/*
 * Wires a detector view to a result list across the fragment lifecycle. onViewCreated builds the
 * adapter and then, only with camera permission, builds a license, attaches camera listeners, and
 * creates an image reader, an audio reader and a resolver from one combined symbology bit mask
 * before marking the detector initialized. onPause and onResume turn audio recording, result
 * handling and the delayed UI messages off and on. onDestroyView stops the worker, resolver and
 * readers, detaches the camera hooks and clears the fields, so a later onViewCreated can build
 * them again. The adapter's items go through the saved-state bundle under one key and are restored
 * in onActivityCreated.
 */
package app.camera2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.ImageReader
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import audioreader.AudioReader
import callback.ResultListener
import app.resolve.ClientInfo
import app.resolve.DetectionHandler
import app.resolve.ResolverClient
import app.resolve.ResolverExecutor
import app.scanner.ResultCache
import app.scanner.ScanException
import app.scanner.ScanTypes
import com.talbemex.capture.audio.AudioService
import com.talbemex.capture.camera.Camera2Wrapper
import com.talbemex.capture.camera.CameraController
import com.talbemex.capture.camera.CameraWrapperBase
import com.talbemex.dis.DetectorCallback
import com.talbemex.dis.DMSDetectorView
import com.talbemex.dlsp.R
import com.talbemex.dms.internal.License
import com.talbemex.dms.internal.SdkInitProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import licensing.LicenseInfo
import videocapture.VideoCaptureReader
import y1.ResolveStatus

/**
 * Hosts a detector view and a result list; the detector's readers, resolver and camera are started
 * in onViewCreated and torn down in onDestroyView.
 */
class DetectorFragment : Fragment() {
    /**
     * Main-dispatcher scope handed to the adapter; its child jobs are cancelled in onDestroyView,
     * but the scope itself is never cancelled.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    @JvmField val resultCache = ResultCache()
    /**
     * Found by R.id.component in onViewCreated; every lifecycle method reaches it through a null
     * check, so the work in those methods is skipped until the view exists.
     */
    @JvmField var detectorView: DMSDetectorView? = null
    @JvmField var yuvHelper: YuvConverter? = null
    /**
     * Kept so onActivityCreated and onSaveInstanceState can reach the item list; it stays null
     * before onViewCreated, and restore then does nothing.
     */
    var adapter: ItemAdapter? = null
    private var activityHelper: ActivityHelper? = null
    /**
     * lateinit: it is assigned in onViewCreated, and reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no bundle, as on a first start, there is nothing to restore.
        if (savedInstanceState == null) {
            return
        }
        // The bundle must carry KEY_ITEMS, which onSaveInstanceState writes; the !! throws if it
        // is missing.
        val items =
                savedInstanceState.getParcelableArrayList<DISItem>(KEY_ITEMS)!!
        // onActivityCreated runs after onViewCreated, so the adapter built there is normally set;
        // the whole list is swapped and the view refreshed.
        adapter?.let {
            it.items = items
            it.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            layoutInflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_camera, container, false)
    }


    override fun onDestroyView() {
        // Releases the detector's readers, resolver and camera
        detectorView?.let { detector ->
            detector.worker?.let { worker ->
                worker.cancelled = true
                // The flag is set before the interrupt, so it already reads true when the thread
                // wakes.
                worker.thread.interrupt()
            }
            // Only the resolver's executor is shut down here; the scanner field stays set, and
            // onViewCreated shuts down any leftover scanner again before building a new one.
            detector.scanner?.let { resolver ->
                resolver.engine.executor.shutdownNow()
            }
            detector.decoder?.let { cameraReader ->
                cameraReader.lock.lock()
                try {
                    cameraReader.reset(true)
                    cameraReader.listener = null
                } finally {
                    cameraReader.lock.unlock()
                }
                // Clearing the field after release keeps a later onDestroyView or onViewCreated
                // from reusing the released reader.
                detector.decoder = null
            }
            detector.audioReader?.let { audioReader ->
                audioReader.lock.lock()
                try {
                    audioReader.audioHelper?.release()
                    audioReader.audioHelper = null
                    audioReader.audioNative?.stop()
                    audioReader.audioNative = null
                    audioReader.listener = null
                } finally {
                    audioReader.lock.unlock()
                }
                detector.audioReader = null
            }
            // The listeners are detached here first; the block below repeats this along with the
            // shared camera cleanup.
            detector.cameraSource?.let { camera ->
                camera.frameListener = null
                camera.listener = null
                camera.setCallback(null)
            }
            detector.detectionStateHolder = null
            detector.previewController.listener = null
            // Clearing initialized lets the next onViewCreated run the full setup instead of
            // reporting Already_Initialized.
            detector.initialized = false
            detector.cameraSource?.let { camera ->
                val cameraSource = CameraWrapperBase.instance
                if (cameraSource is Camera2Wrapper) {
                    for (reader: ImageReader in cameraSource.spareImageReaders) {
                        reader.close()
                    }
                    cameraSource.spareImageReaders.clear()
                }
                camera.frameListener = null
                camera.listener = null
                camera.cameraConfig = null
                camera.setCallback(null)
                CameraWrapperBase.instance?.listenerRef = null
                // With cameraSource null, a later onViewCreated on this same detector reports
                // Already_Released rather than reattaching listeners.
                detector.cameraSource = null
            }
        }

        // Each child is cancelled on its own, so the scope stays usable for the adapter created in
        // the next onViewCreated.
        scope.coroutineContext[Job]?.children?.forEach { job ->
            job.cancel(null)
        }

        super.onDestroyView()
    }

    override fun onPause() {
        detectorView?.let { detector ->
            detector.audioReader?.audioHelper?.stopRecording()
            detector.scanner?.let { resolver ->
                resolver.resultHandler.active = false
            }
            // Removes messages 101 and 102, the same pair onResume clears before posting 102
            // again.
            detector.uiHandler.removeMessages(102)
            detector.uiHandler.removeMessages(101)
            // Only when a progress bar exists is the pending-result flag cleared and a redraw
            // requested.
            if (detector.progressBar != null) {
                detector.resultPending = false
                detector.requestRedraw()
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        detectorView?.let { detector ->
            if (com.talbemex.capture.audio.AudioHelper.hasAudioPermission()) {
                detector.audioReader?.audioHelper?.let { helper ->
                    if (!helper.bound) {
                        try {
                            val intent = Intent(helper.context, AudioService::class.java)
                            helper.bound = helper.context.bindService(intent, helper.connection, Context.BIND_AUTO_CREATE)
                        } catch (e: Throwable) {
                            Log.e("AudioHelper", "Error opening audio capture", e)
                        }
                    } else {
                        val binder = helper.binder
                        if (binder != null && !helper.started) {
                            binder.startRecording()
                            helper.started = true
                        }
                    }
                }
            }
            // The help prompt and its timer run only with camera permission and help text enabled.
            if (CameraController.hasCameraPermission() && detector.helpTextEnabled) {
                detector.helpTextView?.let { label ->
                    label.alpha = 1.0f
                    // Wraps the index to 0 once it has run past the prompt list; for example,
                    // index 3 with 3 prompts shows prompt 0.
                    if (detector.helpPromptIndex >= detector.helpPromptIds.size) {
                        detector.helpPromptIndex = 0
                    }
                    label.setText(detector.helpPromptIds[detector.helpPromptIndex])
                }
                // Both messages are removed before 102 is posted again with a 6000 ms delay, so
                // repeated resumes leave a single pending 102.
                detector.uiHandler.removeMessages(102)
                detector.uiHandler.removeMessages(101)
                val message = detector.uiHandler.obtainMessage(102)
                detector.uiHandler.sendMessageDelayed(message, 6000L)
            }
            detector.scanner?.let { resolver ->
                resolver.resultHandler.active = true
            }
            detector.progressBar?.visibility = View.INVISIBLE
            // The aiming view is VISIBLE only with camera permission and showAimingView.
            detector.aimingView?.visibility =
                    if (CameraController.hasCameraPermission() && detector.showAimingView) View.VISIBLE else View.INVISIBLE
            // The help text becomes GONE rather than INVISIBLE when permission or help text is
            // missing, so it also gives up its layout space.
            detector.helpTextView?.visibility =
                    if (!CameraController.hasCameraPermission() || !detector.helpTextEnabled) View.GONE else View.VISIBLE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes the adapter's list under KEY_ITEMS for onActivityCreated to read back; the cast
        // needs an ArrayList, which the adapter's default list and lists read from a bundle both
        // are.
        outState.putParcelableArrayList(
                KEY_ITEMS,
                adapter?.items as ArrayList<DISItem>
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val root: ViewGroup = view.findViewById(R.id.root)
        detectorView = view.findViewById(R.id.component)
        recyclerView = view.findViewById(R.id.recycler_view)

        // Each result URL has its scheme normalized and is opened with ACTION_VIEW; a launch that
        // fails is logged instead of thrown.
        val adapter = ItemAdapter(scope, ResultListener { url: String ->
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme())
                context?.startActivity(intent)
            } catch (e: Exception) {
                Log.i("DetectorViewDemo", "Unable to launch content")
            }
        })
        this.adapter = adapter
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))

        // activityHelper is set only while the fragment is attached to an activity.
        activity?.let { activityHelper = ActivityHelper(it) }
        yuvHelper = YuvConverter(requireContext())

        // All detector setup below, including tap focus, runs only when camera permission is
        // already granted; without it the detector stays uninitialized.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val talbemexEnabled = arrayOf<ScanTypes.Symbology>(
                    ScanTypes.ImageSymbology.Image_Talbemex,
                    ScanTypes.ImageSymbology.Image_1D_UPCA,
                    ScanTypes.ImageSymbology.Image_1D_UPCE,
                    ScanTypes.ImageSymbology.Image_1D_EAN13,
                    ScanTypes.ImageSymbology.Image_1D_EAN8,
                    ScanTypes.ImageSymbology.Image_1D_Code39,
                    ScanTypes.ImageSymbology.Image_1D_Code128,
                    ScanTypes.ImageSymbology.Image_1D_DataBar,
                    ScanTypes.ImageSymbology.Image_1D_DataBar_Expanded,
                    ScanTypes.ImageSymbology.Image_QRCode,
                    ScanTypes.ImageSymbology.Image_1D_ITF_GTIN_14,
                    ScanTypes.ImageSymbology.Image_1D_ITF_Variable,
                    ScanTypes.ImageSymbology.Image_PDF417
            )
            var symbologyFlags = 0

            // Starting from 0, each listed symbology's mask is folded into the running flags
            // through applyMask.
            for (symbology in talbemexEnabled) {
                symbologyFlags = symbology.applyMask(symbologyFlags)
            }

            detectorView?.let { detector ->
                val cacheListener = KeywordCacheLoader(this)
                val errorDisplay = ErrorDisplay(this)
                val validStatus = License.a_2.Valid
                val errorNotifier = detector.previewController
                // errorDisplay is set as the previewController listener before any report, so the
                // hasListener checks below pass and the errors reach this fragment.
                errorNotifier.listener = errorDisplay
                // A second initialization without onDestroyView only reports an error, and only
                // when a listener is set.
                if (detector.initialized) {
                    if (errorNotifier.hasListener()) {
                        detector.previewController.report(DMSDetectorView.DetectorError.Already_Initialized,
                                R.string.error_dis_title_already_initialized,
                                R.string.error_dis_text_already_initialized)
                    }
                } else {
                    // A fresh license is built on every initialization, using the detector's key
                    // when one is set.
                    val builder = LicenseInfo.builder()
                    val key = detector.licenseKey
                    if (key != null) {
                        builder.key = key
                    }
                    val license = builder.build()
                    detector.license = license
                    // A license whose status is not Valid only reports Invalid_License_Key and
                    // leaves initialized false, so no reader or resolver is created.
                    if (license.status != validStatus) {
                        if (detector.previewController.hasListener()) {
                            detector.previewController.report(DMSDetectorView.DetectorError.Invalid_License_Key,
                                    R.string.error_dis_title_invalid_license,
                                    R.string.error_dms_invalid_key)
                        }
                    } else {
                        var hasCamera = false
                        try {
                            // hasCamera stays false if the feature query throws SecurityException.
                            hasCamera = SdkInitProvider.instance.context.packageManager.hasSystemFeature("android.hardware.camera.any")
                        } catch (e: SecurityException) {
                        }
                        // A missing camera is reported, but setup still goes on.
                        if (!hasCamera && CameraController.hasCameraPermission()) {
                            detector.previewController.report(DMSDetectorView.DetectorError.NoCamera,
                                    R.string.error_dis_title_no_camera,
                                    R.string.error_dis_text_no_camera)
                        }
                        val camera = detector.cameraSource
                        if (camera == null) {
                            if (detector.previewController.hasListener()) {
                                detector.previewController.report(DMSDetectorView.DetectorError.Already_Released,
                                        R.string.error_dis_title_already_released,
                                        R.string.error_dis_text_already_released)
                            }
                        } else {
                            // The camera gets the detector's frame listener, event listener and
                            // callback, the three that onDestroyView clears again.
                            camera.frameListener = detector.frameListener
                            camera.listener = detector.cameraEventListener
                            camera.setCallback(detector.cameraCallback)
                            detector.detectionStateHolder = cacheListener
                            // Bit 0x1000000 selects audio reading, the remaining bits select image symbologies
                            var audioSymbologies = 0x1000000 and symbologyFlags
                            // Example: flags 0x1000003 give audio 0x1000000 and image 0x3.
                            val imageSymbologies = symbologyFlags and audioSymbologies.inv()
                            // imageOnly zeroes the audio part after the image part is computed, so
                            // turning audio off never changes the image reader's bits.
                            if (detector.imageOnly) {
                                audioSymbologies = 0
                            }
                            // Each reader checks the stored license again (an empty built license
                            // when it is null) and needs a detection listener; a ScanException
                            // shows an error for that reader only, and setup continues.
                            if (imageSymbologies != 0) {
                                try {
                                    val currentLicense = detector.license
                                    val readListener = detector.detectionListener
                                    if ((currentLicense ?: LicenseInfo.builder().build()).status != validStatus) {
                                        throw ScanException(R.string.error_dms_invalid_key)
                                    }
                                    if (readListener == null) {
                                        throw ScanException(R.string.error_dms_reader_missing_listener)
                                    }
                                    detector.decoder = VideoCaptureReader(imageSymbologies, ScanTypes.ScanMode.Quick, true,
                                            null, readListener, null, null)
                                } catch (e: ScanException) {
                                    detector.previewController.showError(DMSDetectorView.DetectorError.Camera_Reader_Error,
                                            R.string.error_dis_title_reader, e.message)
                                }
                            }
                            // The audio reader also needs audio permission; without it no reader
                            // is created and audioReader stays as it was.
                            if (audioSymbologies != 0 && com.talbemex.capture.audio.AudioHelper.hasAudioPermission()) {
                                try {
                                    val currentLicense = detector.license
                                    val readListener = detector.detectionListener
                                    if ((currentLicense ?: LicenseInfo.builder().build()).status != validStatus) {
                                        throw ScanException(R.string.error_dms_invalid_key)
                                    }
                                    if (readListener == null) {
                                        throw ScanException(R.string.error_dms_reader_missing_listener)
                                    }
                                    detector.audioReader = AudioReader(audioSymbologies, null, readListener, null)
                                } catch (e: ScanException) {
                                    detector.previewController.showError(DMSDetectorView.DetectorError.Audio_Reader_Error,
                                            R.string.error_dis_title_reader, e.message)
                                }
                            }
                            // The visualizer is hidden only when the audio bits are zero, from the
                            // flags or imageOnly, not when audio permission is missing.
                            if (audioSymbologies == 0) {
                                detector.visualizerView?.visibility = View.GONE
                            }
                            // Any existing resolver is shut down and dropped before the new one is
                            // built.
                            detector.scanner?.let { resolver ->
                                resolver.engine.executor.shutdownNow()
                                detector.scanner = null
                            }
                            try {
                                val resolveListener = DetectorCallback(detector)
                                var currentLicense = detector.license
                                if (currentLicense == null) {
                                    currentLicense = LicenseInfo.builder().build()
                                }
                                if (currentLicense.status != validStatus) {
                                    throw ScanException(R.string.error_dms_invalid_key)
                                }
                                val resolverClient = ResolverClient(currentLicense.key, currentLicense.appSecret, null)
                                val requestContext = ClientInfo(SdkInitProvider.instance.context)
                                // Results go through a DetectionHandler wrapping a
                                // DetectorCallback bound to this detector; requests use the
                                // license key and app secret along with ClientInfo built from the
                                // SDK context.
                                val executor = ResolverExecutor(2, resolverClient, requestContext)
                                val resultHandler = DetectionHandler(resolveListener)
                                detector.scanner = ResolveStatus(executor, resultHandler)
                            } catch (e: ScanException) {
                                detector.previewController.showError(DMSDetectorView.DetectorError.Resolver_Service_Not_Available,
                                        R.string.error_dms_resolver_invalid_response, e.message)
                            }
                            // initialized is set even when a reader or the resolver failed above,
                            // because those errors are caught and only displayed.
                            detector.initialized = true
                        }
                    }
                }
            }
            // Tap focus is enabled on every permitted onViewCreated, including one that only
            // reported an error.
            detectorView?.setTapFocusState(true)
        }
    }

    companion object {
        /**
         * Bundle key shared by onSaveInstanceState and onActivityCreated.
         */
        private const val KEY_ITEMS = "ITEMS"
    }

}
