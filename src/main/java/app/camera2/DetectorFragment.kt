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
import camerareader.CameraReader
import com.talbemex.capture.audio.AudioService
import com.talbemex.dis.DMSDetectorView
import com.talbemex.dlsp.R
import com.talbemex.dms.internal.License
import com.talbemex.dms.internal.SdkInitProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import licensing.LicenseInfo
import reader.ReaderConfig
import reader.ReaderException
import reader.ReaderTypes
import resolver.Resolver
import service.Credentials
import service.RequestContext
import service.ResultHandler
import service.ServiceConfig

/**
 * Hosts a detector view and a result list; the detector's readers, resolver and camera are started
 * in onViewCreated and torn down in onDestroy.
 */
class DetectorFragment : Fragment() {
    /**
     * Main-dispatcher scope handed to the adapter; its child jobs are cancelled in onDestroy, but
     * the scope itself is never cancelled.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val state = ReaderConfig()
    private var detectorView: DMSDetectorView? = null
    private var adapter: ItemAdapter? = null
    private var activityHelper: ActivityHelper? = null
    private lateinit var recyclerView: RecyclerView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState == null) {
            return
        }
        // Only runs when a saved state exists, and assumes it always holds KEY_ITEMS; a bundle
        // without that key throws here.
        val mutableList =
                savedInstanceState.getParcelableArrayList<DISItem>(KEY_ITEMS)!!
        // Adapter is null if the view was never created, in which case the restored list is
        // dropped.
        adapter?.let {
            it.items = mutableList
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
        return layoutInflater.inflate(R.layout.fragment_camera, container, false)
    }


    override fun onDestroy() {
        // Releases the detector's readers, resolver and camera
        detectorView?.let { detector ->
            detector.A?.let { worker ->
                worker.cancelled = true
                // Setting the flag before interrupting lets the worker see the cancel even if it
                // is not blocked when the interrupt arrives.
                worker.thread.interrupt()
            }
            detector.k?.let { resolver ->
                resolver.client.executor.shutdownNow()
            }
            detector.j?.let { cameraReader ->
                cameraReader.lock.lock()
                try {
                    cameraReader.release(true)
                    cameraReader.listener = null
                } finally {
                    cameraReader.lock.unlock()
                }
                // Clearing the field after release keeps a later onDestroy or onViewCreated from
                // reusing the released reader.
                detector.j = null
            }
            detector.i?.let { audioReader ->
                audioReader.lock.lock()
                try {
                    audioReader.audioHelper?.b()
                    audioReader.audioHelper = null
                    audioReader.audioNative?.e()
                    audioReader.audioNative = null
                    audioReader.listener = null
                } finally {
                    audioReader.lock.unlock()
                }
                detector.i = null
            }
            detector.h?.let { camera ->
                camera.b = null
                camera.d = null
                // First pass only detaches the camera callbacks; the camera itself is torn down in
                // the second block below, after the detector flags are cleared.
                camera.d(null)
            }
            detector.n = null
            detector.f.listener = null
            // Clearing this flag allows onViewCreated to initialize the detector again instead of
            // reporting Already_Initialized.
            detector.H = false
            detector.h?.let { camera ->
                val cameraSource = com.talbemex.capture.camera.e_2.f
                if (cameraSource is com.talbemex.capture.camera.a_2) {
                    // Every ImageReader the camera source holds is closed before the list is
                    // cleared, so no reader is left open once the list is empty.
                    for (reader: ImageReader in cameraSource.q) {
                        reader.close()
                    }
                    cameraSource.q.clear()
                }
                camera.b = null
                camera.d = null
                camera.c = null
                camera.d(null)
                com.talbemex.capture.camera.e_2.f?.b = null
                detector.h = null
            }
        }

        // Only child jobs are cancelled, so pending adapter work stops while the scope remains
        // usable.
        scope.coroutineContext[Job]?.children?.forEach { job ->
            job.cancel(null)
        }

        super.onDestroy()
    }

    override fun onPause() {
        detectorView?.let { detector ->
            detector.i?.audioHelper?.c()
            detector.k?.let { resolver ->
                resolver.session.active = false
            }
            // Both pending label messages are dropped so none fires while the fragment is paused.
            detector.e.removeMessages(102)
            detector.e.removeMessages(101)
            // Only acts when that detector view exists.
            if (detector.p_3 != null) {
                detector.q = false
                detector.a()
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        detectorView?.let { detector ->
            if (com.talbemex.capture.audio.a_2.a()) {
                detector.i?.audioHelper?.let { helper ->
                    if (!helper.e) {
                        try {
                            val intent = Intent(helper.a, AudioService::class.java)
                            // The bound flag is set from bindService's return value, so a failed
                            // bind is retried on the next resume.
                            helper.e = helper.a.bindService(intent, helper.g, Context.BIND_AUTO_CREATE)
                        } catch (e: Throwable) {
                            Log.e("AudioHelper", "Error opening audio capture", e)
                        }
                    } else {
                        val binder = helper.b
                        // Once already bound, the binder is restarted at most once; the started
                        // flag blocks a repeat call.
                        if (binder != null && !helper.f) {
                            binder.a()
                            helper.f = true
                        }
                    }
                }
            }
            if (com.talbemex.capture.camera.c_2.c() && detector.C) {
                detector.B?.let { label ->
                    label.alpha = 1.0f
                    // Wraps the label index back to 0 when it has run past the end of the label
                    // list.
                    if (detector.J >= detector.I.size) {
                        detector.J = 0
                    }
                    label.setText(detector.I[detector.J])
                }
                detector.e.removeMessages(102)
                detector.e.removeMessages(101)
                val message = detector.e.obtainMessage(102)
                // The label update is rescheduled 6000 ms after resume; earlier copies are removed
                // first so only one is pending.
                detector.e.sendMessageDelayed(message, 6000L)
            }
            detector.k?.let { resolver ->
                resolver.session.active = true
            }
            detector.p_3?.visibility = View.INVISIBLE
            detector.r?.visibility =
                    if (com.talbemex.capture.camera.c_2.c() && detector.s) View.VISIBLE else View.INVISIBLE
            detector.B?.visibility =
                    if (!com.talbemex.capture.camera.c_2.c() || !detector.C) View.GONE else View.VISIBLE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(
                KEY_ITEMS,
                adapter?.items as ArrayList<DISItem>
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val root: ViewGroup = view.findViewById(R.id.root)
        detectorView = view.findViewById(R.id.component)
        recyclerView = view.findViewById(R.id.recycler_view)

        val adapter = ItemAdapter(scope, ResultListener { url: String ->
            try {
                val intent = Intent("android.intent.action.VIEW", Uri.parse(url).normalizeScheme())
                context?.startActivity(intent)
            } catch (e: Exception) {
                // Failure to open the content, e.g. no activity for the URL, is logged and
                // ignored.
                Log.i("DetectorViewDemo", "Unable to launch content")
            }
        })
        this.adapter = adapter
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))

        activity?.let { activityHelper = ActivityHelper(it) }

        // Without camera permission the detector is never initialized and tap focus stays off.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val talbemexEnabled = arrayOf<ReaderTypes.Symbology>(
                    ReaderTypes.ImageSymbology.Image_Talbemex,
                    ReaderTypes.ImageSymbology.Image_1D_UPCA,
                    ReaderTypes.ImageSymbology.Image_1D_UPCE,
                    ReaderTypes.ImageSymbology.Image_1D_EAN13,
                    ReaderTypes.ImageSymbology.Image_1D_EAN8,
                    ReaderTypes.ImageSymbology.Image_1D_Code39,
                    ReaderTypes.ImageSymbology.Image_1D_Code128,
                    ReaderTypes.ImageSymbology.Image_1D_DataBar,
                    ReaderTypes.ImageSymbology.Image_1D_DataBar_Expanded,
                    ReaderTypes.ImageSymbology.Image_QRCode,
                    ReaderTypes.ImageSymbology.Image_1D_ITF_GTIN_14,
                    ReaderTypes.ImageSymbology.Image_1D_ITF_Variable,
                    ReaderTypes.ImageSymbology.Image_PDF417
            )
            var symbologyFlags = 0

            for (symbology in talbemexEnabled) {
                // Each symbology sets its bits into the combined mask, starting from 0.
                symbologyFlags = symbology.applyTo(symbologyFlags)
            }

            detectorView?.let { detector ->
                val cacheListener = KeywordCacheLoader(this)
                val errorDisplay = ErrorDisplay(this)
                val validStatus = License.a_2.Valid
                val errorNotifier = detector.f
                errorNotifier.listener = errorDisplay
                // A second initialization without onDestroy only reports an error, and only when a
                // listener is set.
                if (detector.H) {
                    if (errorNotifier.hasListener()) {
                        detector.f.report(DMSDetectorView.a_2.Already_Initialized,
                                R.string.error_dis_title_already_initialized,
                                R.string.error_dis_text_already_initialized)
                    }
                } else {
                    val builder = LicenseInfo.builder()
                    val key = detector.G
                    if (key != null) {
                        builder.key = key
                    }
                    val license = builder.build()
                    detector.g = license
                    if (license.status != validStatus) {
                        if (detector.f.hasListener()) {
                            detector.f.report(DMSDetectorView.a_2.Invalid_License_Key,
                                    R.string.error_dis_title_invalid_license,
                                    R.string.error_dms_invalid_key)
                        }
                    } else {
                        var hasCamera = false
                        try {
                            // Treated as no camera if the feature check is refused by a
                            // SecurityException.
                            hasCamera = SdkInitProvider.f.e.packageManager.hasSystemFeature("android.hardware.camera.any")
                        } catch (e: SecurityException) {
                        }
                        // Reporting NoCamera does not stop setup; readers and resolver are still
                        // created.
                        if (!hasCamera && com.talbemex.capture.camera.c_2.c()) {
                            detector.f.report(DMSDetectorView.a_2.NoCamera,
                                    R.string.error_dis_title_no_camera,
                                    R.string.error_dis_text_no_camera)
                        }
                        val camera = detector.h
                        if (camera == null) {
                            if (detector.f.hasListener()) {
                                detector.f.report(DMSDetectorView.a_2.Already_Released,
                                        R.string.error_dis_title_already_released,
                                        R.string.error_dis_text_already_released)
                            }
                        } else {
                            camera.b = detector.L
                            camera.d = detector.M
                            camera.d(detector.N)
                            detector.n = cacheListener
                            // Bit 0x1000000 selects audio reading, the remaining bits select image symbologies
                            var audioSymbologies = 0x1000000 and symbologyFlags
                            val imageSymbologies = symbologyFlags and audioSymbologies.inv()
                            // This detector flag turns audio off whatever the mask holds.
                            if (detector.D) {
                                audioSymbologies = 0
                            }
                            if (imageSymbologies != 0) {
                                try {
                                    val currentLicense = detector.g
                                    val readListener = detector.K
                                    // The license is checked again before each reader because the
                                    // shared field may be null; a null one is replaced by a
                                    // default build.
                                    if ((currentLicense ?: LicenseInfo.builder().build()).status != validStatus) {
                                        throw ReaderException(R.string.error_dms_invalid_key)
                                    }
                                    if (readListener == null) {
                                        throw ReaderException(R.string.error_dms_reader_missing_listener)
                                    }
                                    // A failed camera reader is reported but does not stop the
                                    // audio reader or resolver from being created.
                                    detector.j = CameraReader(imageSymbologies, ReaderTypes.ReadMode.Quick, true,
                                            null, readListener, null, null)
                                } catch (e: ReaderException) {
                                    detector.f.reportMessage(DMSDetectorView.a_2.Camera_Reader_Error,
                                            R.string.error_dis_title_reader, e.message)
                                }
                            }
                            if (audioSymbologies != 0 && com.talbemex.capture.audio.a_2.a()) {
                                try {
                                    val currentLicense = detector.g
                                    val readListener = detector.K
                                    if ((currentLicense ?: LicenseInfo.builder().build()).status != validStatus) {
                                        throw ReaderException(R.string.error_dms_invalid_key)
                                    }
                                    if (readListener == null) {
                                        throw ReaderException(R.string.error_dms_reader_missing_listener)
                                    }
                                    detector.i = AudioReader(audioSymbologies, null, readListener, null)
                                } catch (e: ReaderException) {
                                    detector.f.reportMessage(DMSDetectorView.a_2.Audio_Reader_Error,
                                            R.string.error_dis_title_reader, e.message)
                                }
                            }
                            // The audio indicator is hidden whenever audio is off, including when
                            // the detector flag cleared it.
                            if (audioSymbologies == 0) {
                                detector.t?.visibility = View.GONE
                            }
                            detector.k?.let { resolver ->
                                resolver.client.executor.shutdownNow()
                                detector.k = null
                            }
                            try {
                                val resolveListener = com.talbemex.dis.a_2(detector)
                                var currentLicense = detector.g
                                if (currentLicense == null) {
                                    currentLicense = LicenseInfo.builder().build()
                                }
                                if (currentLicense.status != validStatus) {
                                    throw ReaderException(R.string.error_dms_invalid_key)
                                }
                                val credentials = Credentials(currentLicense.key, currentLicense.appId,
                                        currentLicense.appSecret)
                                val requestContext = RequestContext(SdkInitProvider.f.e)
                                val serviceConfig = ServiceConfig(2, credentials, requestContext)
                                val resultHandler = ResultHandler(resolveListener)
                                detector.k = Resolver(serviceConfig, resultHandler)
                            } catch (e: ReaderException) {
                                detector.f.reportMessage(DMSDetectorView.a_2.Resolver_Service_Not_Available,
                                        R.string.error_dms_resolver_invalid_response, e.message)
                            }
                            // Marked initialized even if some readers or the resolver failed and
                            // were only reported.
                            detector.H = true
                        }
                    }
                }
            }
            detectorView?.setTapFocusState(true)
        }
    }

    companion object {
        private const val KEY_ITEMS = "ITEMS"
    }

}
