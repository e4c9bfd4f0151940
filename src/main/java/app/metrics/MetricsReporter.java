package app.metrics;

import android.content.Context;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.camera.DeferredTask;
import app.resolve.ClientInfo;
import app.resolve.ResolverExecutor;

/**
 * Uploads usage metrics through the resolver's executor: one per detected result ("barcode",
 * "wmimage", "wmaudio") and "appstart" once the stored metrics are loaded.
 */
public class MetricsReporter {
    /**
     * Created lazily by getInstance under the class lock.
     */
    public static MetricsReporter instance = null;

    /**
     * App and SDK versions stored for this app, filled by the LOAD_METRICS task.
     */
    public static String storedAppVersion = "";
    public static String storedSdkVersion = "";

    public final ClientInfo appInfo;
    public final String appKey;
    public String appVersion = null;
    public String sdkVersion = null;
    public HashMap metricsMap = new HashMap();

    /**
     * Names of the metrics being uploaded.
     */
    public final List<String> pendingMetrics = new ArrayList<>();

    /**
     * While set, detected results are not reported.
     */
    public boolean suppressed = false;

    /**
     * The resolver's executor and client. Metrics are dropped until it is set.
     */
    public ResolverExecutor engine = null;

    public MetricsReporter(Context context) {
        this.appInfo = new ClientInfo(context);
        this.appKey = context.getPackageName();
    }

    public static void init() {
        getInstance();
    }

    public static synchronized MetricsReporter getInstance() {
        if (instance == null) {
            // SdkInitProvider must already hold its context, which is read here.
            instance = new MetricsReporter(SdkInitProvider.instance.context);
        }
        return instance;
    }

    /**
     * Takes the resolver's executor and loads the stored metrics on it, which logs the app start.
     */
    public void start(ResolverExecutor engine) {
        // Set before the load is submitted, so metrics logged from now on are no longer dropped.
        this.engine = engine;
        engine.executor.submit(new DeferredTask(this));
    }

    public void report(String metricName) {
        // Only report honours suppressed; logEvent always sends once an engine is set.
        if (!suppressed) {
            logEvent(metricName);
        }
    }

    public void logEvent(String metricName) {
        // Read once into a local so a concurrent start cannot change it during the call.
        ResolverExecutor engine = this.engine;
        // Dropped, not queued, while no engine is set.
        if (engine == null) {
            return;
        }
        // Listed before the submit, so a fast callback cannot remove the name before it is added.
        synchronized (pendingMetrics) {
            pendingMetrics.add(metricName);
        }
        engine.executor.submit(new ResolverExecutor.MetricTask(engine.client, appInfo, metricName, new Callback()));
    }

    public class Callback implements ResolverExecutor.MetricListener {
        @Override
        public void onResult(String metricName, int statusCode) {
            synchronized (pendingMetrics) {
                // remove drops one occurrence, so a name logged twice stays listed until both
                // finish.
                pendingMetrics.remove(metricName);
            }
        }

        @Override
        public void onFailure(String metricName) {
            // Failures clear the name too; nothing is retried.
            synchronized (pendingMetrics) {
                pendingMetrics.remove(metricName);
            }
        }
    }
}
