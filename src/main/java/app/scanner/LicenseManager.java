/*
 * Shares one manager whose checkLicense loads a CameraRuleEngine from the cache key into the size
 * selector. It reloads the engine when a background update is newer than the last load, but that
 * update path runs only while the key is null.
 */
package app.scanner;

import app.callbacks.Callbacks;
import app.metrics.MetricsReporter;
import app.core.ScanCache;
import camera.kb.CameraRuleEngine;
import camera.kb.CameraSizeSelector;
import camera.kb.KbSchedulerThread;
import camera.kb.KbUpdateTask;
import camera.kb.ScheduleState;

import java.util.concurrent.Executors;

public class LicenseManager {
    public static LicenseManager instance = null;
    public final CameraSizeSelector state;

    public static final Callbacks.Callback placeholderCallback = new Callbacks.Callback() {
    };
    public final ScanCache store;
    public long lastCheckTime;
    public ScheduleState scheduler = null;

    public LicenseManager() {
        this.store = new ScanCache();
        this.state = new CameraSizeSelector();
        MetricsReporter.init();
    }

    public static LicenseManager getInstance() {
        if (instance == null) instance = new LicenseManager();
        return instance;
    }

    public final void checkLicense() {
        boolean isLicenseExpired = store.key != null;
        boolean needsUpdate = false;
        if (!isLicenseExpired) {
            // The scheduler, its single-thread pool and its thread are created and started once,
            // on the first check made without a key.
            if (scheduler == null) {
                scheduler = new ScheduleState();
                scheduler.executor = Executors.newScheduledThreadPool(1);
                new KbSchedulerThread(scheduler).start();
            }
            KbUpdateTask task = KbUpdateTask.getInstance();
            needsUpdate = task.active && task.updatedAt > lastCheckTime;
        }

        // For example, lastCheckTime 1000 and an active task with updatedAt 1500 force a reload,
        // which sets lastCheckTime to now.
        if (!(state.engine != null) || needsUpdate) {
            state.engine = CameraRuleEngine.load(store.key);
            lastCheckTime = System.currentTimeMillis();
        }
    }
}
