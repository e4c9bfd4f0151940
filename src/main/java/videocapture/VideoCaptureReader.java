/*
 * Feeds camera frames to native readers and delivers their scan results to a listener. The
 * constructor copies scan parameters into the shared license store, clears earlier state, takes
 * the shared frame pool and builds the readers. processFrame runs under the inherited lock. It
 * copies caller-held frame data into reusable pooled buffers and submits the frame to every
 * reader. It then blocks on a semaphore until each reader has signalled before dispatching the
 * result. reset and releaseReaders stop the readers and empty the pools; initReaders rebuilds the
 * readers and rewires the semaphore.
 */
package videocapture;

import android.util.Log;

import app.camera.FrameData;
import app.camera.PlaneData;
import app.metrics.MetricsReporter;
import app.core.ScanCache;
import app.detect.FramePool;
import app.detect.ScanResult;
import perf.PerfMonitor;
import pool.BufferPool;
import app.scanner.DecoderConfig;
import app.scanner.ImageFrame;
import app.scanner.LicenseManager;
import app.scanner.ScanException;
import app.scanner.ScanListener;
import app.scanner.ScanParams;
import app.scanner.ScanTypes;

import com.talbemex.capture.camera.CameraController;
import com.talbemex.capture.camera.ImageFormat;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * An implementation of reader to process frames from the camera
 */
public class VideoCaptureReader extends DecoderConfig{

    /**
     * Filled by initReaders and emptied by releaseReaders; processFrame waits for one semaphore
     * permit per entry.
     */
    public final List<BaseNativeReader> readers = new ArrayList<>();

    public CameraController camera = null;
    /**
     * Set to 0 in the constructor and incremented before each submission, so the first frame gets
     * id 1; it also keys the frame recycled from framesById.
     */
    public int frameCounter;

    /**
     * When true, processFrame skips fillFrame on the result.
     */
    public boolean imageFrameStorage;

    /**
     * Replaced on every initReaders call with a zero-permit semaphore that each reader's worker
     * holds as its completionSignal.
     */
    public Semaphore frameSemaphore;
    public FramePool framePool;
    /**
     * Its available queue keeps copy buffers between frames.
     */
    public BufferPool bufferPool = new BufferPool();

    /**
     * Initialise a new reader for video frame capture.
     *
     * @param enabled      Whether or not scanning should occur.
     * @param params       The scanning parameters.
     * @param callback     The callback to receive scanning events.
     * @param cameraHandle The camera handle.
     */
    public VideoCaptureReader(int flags, ScanTypes.ScanMode scanMode, boolean enabled, ScanParams params,
                       ScanListener callback, CameraController cameraHandle, ReaderListener readerListener) throws ScanException {
        super(flags, callback, params);

        this.enabled = enabled;
        for (BaseNativeReader r : readers) {
            r.enabled = enabled;

            if (r.readSession != null) {
                r.readSession.enabled = enabled;
            }
        }

        // Initialise the license manager
        LicenseManager manager = LicenseManager.getInstance();
        // The store comes from the shared manager, so its fields are reset to defaults first;
        // options missing from these parameters then end with the default, not a value left by an
        // earlier reader.
        final ScanParams scanParams = this.options;
        if (scanParams != null) {
            // Reload the license options from the scan settings
            ScanCache options = manager.store;
            // Byte-valued keys are read through getString too; null or empty values are skipped
            // and keep the default.
            HashSet<String> keys = new HashSet<>(scanParams.stringValues.keySet());
            keys.addAll(scanParams.byteValues.keySet());
            options.option2Enabled = false;
            options.key = null;
            options.option6Enabled = false;
            options.readDistance = 1;
            for (String key : keys) {
                String value = scanParams.getString(key);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                switch (key) {
                    case "CameraKbJson":
                        options.key = value;
                        break;
                    case "OptionEntry2":
                        options.option2Enabled = value.equals("1");
                        break;
                    case "OptionEntry6":
                        options.option6Enabled = value.equals("1");
                        break;
                    // Only "Distance_Far" and "Distance_FullRange" give 2; any other non-empty
                    // value gives 1.
                    case "TraditionalBarcodeReadDistance":
                        switch (value) {
                            case "Distance_Far":
                            case "Distance_FullRange":
                                options.readDistance = 2;
                                break;
                            default:
                                options.readDistance = 1;
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }

            // Metrics are suppressed unless OptionEntry2 was "1", perf logging follows
            // OptionEntry6, and the state mode takes the read distance.
            MetricsReporter.getInstance().suppressed = !manager.store.option2Enabled;
            PerfMonitor.getInstance().loggingEnabled = manager.store.option6Enabled;
            manager.state.mode = manager.store.readDistance;
        }

        // reset takes this lock again, so it must allow re-entry by the same thread; finally
        // releases it even when initReaders throws.
        this.lock.lock();

        try {
            // Clear any previous state
            this.reset(false);

            // One FramePool instance is shared by all readers of this class.
            if (FramePool.instance == null) {
                FramePool.instance = new FramePool();
            }
            framePool = FramePool.instance;

            this.frameCounter = 0;

            ScanParams.getBoolean(this.options, "OptionEntry5", "1");
            // Defaults to "0", so frame filling stays on unless the parameter is set.
            imageFrameStorage = ScanParams.getBoolean(this.options, "EnableImageFrameStorage", "0");

            // Configure the reader
            this.initReaders();

        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Clear the reader and optionally release the camera.
     */
    public final void reset(boolean releaseCamera) {
        this.lock.lock();

        try {
            // Release the camera
            if (releaseCamera) {
                if (this.camera != null) {
                    this.camera.frameListener = null;
                }

                this.camera = null;
            }

            // Release the readers
            this.releaseReaders();

            // Flush the frame cache
            if (this.framePool != null) {
                // The pool list is cleared under its own monitor, matching processFrame;
                // framesById is cleared without it.
                synchronized (this.framePool.pool) {
                    this.framePool.pool.clear();
                }
                this.framePool.framesById.clear();
            }

            // Later frames then allocate fresh copy buffers.
            this.bufferPool.available.clear();

        } finally {
            this.lock.unlock();
        }
    }

    /**
     * (Re)initialise the readers for the requested symbologies.
     */
    public void initReaders() throws ScanException {
        // Release the existing readers if any
        this.releaseReaders();

        // Check the reader type
        if (!isEnabled(this.flags, ScanTypes.ReaderType.ImageReader)) {
            // Checks run in order: the image reader type must be set, the audio type must be
            // absent, then the symbology rule below.
            throw new ScanException(R.string.error_dms_reader_no_valid_symbology);
        } else if (isEnabled(this.flags, ScanTypes.ReaderType.AudioReader)) {
            throw new ScanException(R.string.error_dms_reader_invalid_symbology);
        }

        // Unless option 4 is enabled, the Talbemex image symbology is required
        if (!ScanTypes.ImageSymbology.Image_Talbemex.containsFlag(this.flags) &&
                !ScanParams.getBoolean(this.options, "OptionEntry4", "1")) {
            throw new ScanException(R.string.error_dms_reader_image_talbemex_required);
        }

        // Add the watermark reader if a watermark symbology is specified
        boolean watermarkRequested = false;
        for (ScanTypes.ImageSymbology symbology : ReaderTalbemex.SUPPORTED_TYPES) {
            // Any single shared bit selects the reader; a flags value matching both lists adds the
            // watermark reader first, then the barcode reader.
            if ((symbology.flag & flags) != 0) {
                watermarkRequested = true;
                break;
            }
        }
        if (watermarkRequested) {
            try {
                readers.add(new ReaderTalbemex(flags, options, true));

            } catch (final UnsatisfiedLinkError | SecurityException ex) {
                // A native library that fails to load becomes a ScanException naming the missing
                // module.
                Log.e("VideoCaptureReader", "Unable to load watermark lib", ex);
                throw new ScanException(R.string.error_dms_reader_missing_module_watermark);

            } catch (final ScanException ex) {
                String msg = ex.getMessage();

                if (msg == null) {
                    // A ScanException without a message is rethrown with the invalid-parameter
                    // text from resources.
                    msg = SdkInitProvider.instance.context.getResources().getString(R.string.error_dms_reader_invalid_parameter);
                }

                Log.e("VideoCaptureReader", msg, ex);
                throw new ScanException(msg);
            }
        }

        // Add the barcode reader if a traditional symbology is specified
        boolean barcodeRequested = false;
        // If neither list matches, readers stays empty and processFrame later waits for zero
        // permits.
        for (ScanTypes.ImageSymbology symbology : ReaderBarcode.SUPPORTED_TYPES) {
            if ((symbology.flag & flags) != 0) {
                barcodeRequested = true;
                break;
            }
        }
        if (barcodeRequested) {
            try {
                readers.add(new ReaderBarcode(flags, options, true));

            } catch (final UnsatisfiedLinkError | SecurityException ex) {
                Log.e("VideoCaptureReader", "Unable to load barcode lib", ex);
                throw new ScanException(R.string.error_dms_reader_missing_module_barcode);

            } catch (final ScanException ex) {
                String msg = ex.getMessage();

                if (msg == null) {
                    msg = SdkInitProvider.instance.context.getResources().getString(R.string.error_dms_reader_invalid_parameter);
                }

                Log.e("VideoCaptureReader", msg, ex);
                throw new ScanException(msg);
            }
        }

        // Created after the readers exist, so every reader built here shares this one semaphore.
        this.frameSemaphore = new Semaphore(0);
        for (BaseNativeReader reader : readers) {
            if (reader.worker != null) {
                reader.worker.completionSignal = this.frameSemaphore;
            }

            // Copies this reader's enabled flag into each new reader and its session.
            reader.enabled = enabled;
            if(reader.readSession != null)reader.readSession.enabled = enabled;
        }
    }

    /**
     * The whole call holds the lock, so frames pass through one at a time; a ScanException is
     * thrown when binding gives no frame.
     */
    public void processFrame(FrameData frame) throws ScanException {
        ScanResult result;

        this.lock.lock();

        try {
            // Initialise the result
            result = new ScanResult();

            // Recycle the frame cached under the current counter
            ImageFrame imageFrame = this.framePool.framesById.remove(this.frameCounter);
            if (imageFrame != null) {
                // framePool.pool is guarded by its own monitor, as in reset.
                synchronized (this.framePool.pool) {
                    this.framePool.pool.add(imageFrame);
                }
            }

            BufferPool.PooledBuffers pooled = null;
            boolean ownFrame = false;

            // A byte[] is always copied; a plane array is copied only if some plane has a
            // non-direct buffer; all-direct planes and other data types pass through.
            if (frame.data instanceof byte[]) {
                ownFrame = true;
            } else if (frame.data instanceof PlaneData[]) {
                for (PlaneData plane : (PlaneData[]) frame.data) {
                    // Do not attempt to manage the native frame buffers
                    if (plane.buffer != null && !plane.buffer.isDirect()) {
                        ownFrame = true;
                        break;
                    }
                }
            }

            if (ownFrame) {
                int max = 0;

                if (frame.data instanceof byte[]) {
                    max = ((byte[]) frame.data).length;
                } else if (frame.data instanceof PlaneData[]) {
                    // Only the first plane's size sets the needed capacity.
                    max = ((PlaneData[]) frame.data)[0].size();
                }

                // Reuse a pooled buffer that is large enough; smaller ones are dropped
                while (true) {
                    BufferPool.PooledBuffers candidate = bufferPool.available.poll();
                    if (candidate == null) {
                        break;
                    }
                    if (candidate.buffer.capacity() >= max) {
                        pooled = candidate;
                        break;
                    }
                }

                if (pooled == null) {
                    pooled = bufferPool.new PooledBuffers(max);
                }

                // Rewound so the bound planes start at position 0.
                for (PlaneData plane : pooled.planes) {
                    if (plane != null && plane.buffer != null) {
                        plane.buffer.rewind();
                    }
                }

                // The bound frame replaces the caller's for the rest of the call.
                frame = pooled.bind(frame);
            }

            if (frame == null) {
                throw new ScanException(R.string.error_dms_reader_image_alloc_failed);
            }

            // Incremented before submission so every reader gets the new id.
            this.frameCounter++;

            // Submit the frame to each reader in turn
            for (BaseNativeReader r : this.readers) {
                r.submitFrame(result, frame, frameCounter);
            }

            try {
                // Wait for each reader to complete processing the frame
                this.frameSemaphore.acquire(this.readers.size());

            } catch (final InterruptedException ex) {
                Log.e("VideoCaptureReader", "NRR: Await interrupted", ex);
                // The readers still hold the frame; let them finish, then keep the interrupt
                this.frameSemaphore.acquireUninterruptibly(this.readers.size());
                Thread.currentThread().interrupt();
            }

            // Filled only when results exist, frame storage is off and the format is not
            // SENSOR_RAW.
            if (result.results != null && !imageFrameStorage && frame.format != ImageFormat.SENSOR_RAW) {
                result.fillFrame(this.frameCounter, frame);
            }

            if (pooled != null) {
                // Returned only after all readers have signalled, so the next frame can reuse it.
                bufferPool.available.add(pooled);
            }

            // Dispatch scan results to the registered listener
            dispatcher.dispatch(listener, result, ScanTypes.MediaType.Image);

        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Releases the readers and any associated resources.
     */
    public void releaseReaders() {
        for (BaseNativeReader r : this.readers) {
            r.stop();
        }

        this.readers.clear();
    }
}
