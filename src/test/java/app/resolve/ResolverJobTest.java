/*
 * Runs the resolve path end to end against a ResolverService loaded with payoff data: a payload
 * scheduled on the detector view goes through ResolveStatus and ResolverExecutor to the service,
 * and the outcome comes back either as a resolved result on the view's callback or as an error
 * type and text on the preview controller's listener. Each test points HTTPS connections at the
 * service's socket factory and restores the old one afterward. Outcomes arrive through main-looper
 * messages, so the tests poll while idling the looper.
 */
package app.resolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.DetectorCallback;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.metrics.MetricsReporter;
import app.request.ScanRequest;
import resolverservice.ResolverService;
import scanner.ResultCallback;
import y1.DetectionResult;
import y1.ResolveStatus;

@RunWith(RobolectricTestRunner.class)
public class ResolverJobTest {

    /**
     * The service is created with these credentials; a client built with another secret is
     * refused.
     */
    private static final String KEY = "test-key";
    private static final String SECRET = "test-secret";

    private ResolverService service;
    private SSLSocketFactory defaultFactory;
    private Context context;
    private DMSDetectorView view;
    private DetectionResult resolved;
    private DMSDetectorView.DetectorError errorType;
    private String errorText;

    @Before
    public void setUp() throws Exception {
        File data = new File(getClass().getClassLoader().getResource("resolver-payoffs.json").toURI());
        service = new ResolverService(data, KEY, SECRET);
        // The default factory is saved for tearDown, then replaced so the client's HTTPS
        // connections use the service's socket factory.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(service.clientSocketFactory);
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // Resets the shared metrics reporter before the view is created.
        MetricsReporter.instance = null;
        view = new DMSDetectorView(context, null);
        // Only onResolved matters here; it stores the result that await watches for, and the other
        // two return null.
        view.detectionStateHolder = new ResultCallback() {
            public List<ScanRequest> requestsOf(app.scanner.DetectionResult result) {
                return null;
            }

            public List<ScanRequest> resolve(app.scanner.DetectionResult result) {
                return null;
            }

            public void onResolved(DetectionResult result) {
                resolved = result;
            }
        };
        // Records the latest error type and text; await stops polling once errorType is set.
        view.previewController.listener = (type, message) -> {
            errorType = type;
            errorText = message;
        };
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        // Restores the saved HTTPS factory and stops the service.
        service.stop();
    }

    /**
     * Sets up the resolver as the detector fragment does, with the client pointed at the stand-in.
     */
    private ResolveStatus resolver(String secret) {
        ResolverClient client = new ResolverClient(KEY, secret, service.baseUrl());
        DetectionHandler handler = new DetectionHandler(new DetectorCallback(view));
        handler.active = true;
        // The ResolveStatus combines the executor and the handler and is installed as the view's
        // scanner, which scheduleDecode sends payloads to.
        ResolveStatus resolver = new ResolveStatus(new ResolverExecutor(2, client, new ClientInfo(context)), handler);
        view.scanner = resolver;
        return resolver;
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds, idling the main looper, until either a
     * result or an error arrives, then runs the check, which fails if neither came.
     */
    private void await(Runnable condition) throws InterruptedException {
        for (int i = 0; i < 500 && resolved == null && errorType == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        condition.run();
    }

    @Test
    public void payloadResolvesToPayoffsOnTheResultCallback() throws Exception {
        // A message code the handler does not know is dropped.
        resolver(SECRET).resultHandler.handler.obtainMessage(3).sendToTarget();
        view.scheduleDecode(new ScanRequest("Barcode.QRCODE.DEFAULT.v0.DLSP"), false);
        await(() -> assertNotNull(resolved));
        // The resolved result keeps the original payload string.
        assertEquals("Barcode.QRCODE.DEFAULT.v0.DLSP", resolved.payload.payload.value);
        assertEquals(1, resolved.payoffs.size());
        assertEquals("DLSP", resolved.payoffs.get(0).title);
        assertEquals("https://dlsp.test/app", resolved.payoffs.get(0).content);
    }

    @Test
    public void retailCodeBecomesShoppingSearchLink() throws Exception {
        resolver(SECRET);
        view.scheduleDecode(new ScanRequest("Barcode.EAN13.DEFAULT.v0.4006381333931"), false);
        await(() -> assertNotNull(resolved));
        // The digits after the last dot become both the shopping search query and the payoff
        // title.
        assertEquals("https://www.google.com/search?q=4006381333931&tbm=shop", resolved.payoffs.get(0).content);
        assertEquals("4006381333931", resolved.payoffs.get(0).title);
    }

    @Test
    public void wrongCredentialsGiveInvalidLicenseKey() throws Exception {
        // Any secret other than the service's fails authentication, which is reported as the
        // licence-key error with its string resource.
        resolver("wrong-secret");
        view.scheduleDecode(new ScanRequest("Barcode.QRCODE.DEFAULT.v0.DLSP"), false);
        await(() -> assertEquals(DMSDetectorView.DetectorError.Invalid_License_Key, errorType));
        assertEquals(context.getString(R.string.error_dms_invalid_key), errorText);
    }

    @Test
    public void badRequestGivesInvalidResponse() throws Exception {
        resolver(SECRET);
        view.scheduleDecode(new ScanRequest("Barcode.QRCODE.DEFAULT.v0.UNKNOWN"), false);
        // This unknown payload comes back as Network_Error with the invalid-response text, not as
        // a licence error.
        await(() -> assertEquals(DMSDetectorView.DetectorError.Network_Error, errorType));
        assertEquals(context.getString(R.string.error_dms_resolver_invalid_response), errorText);
    }

    @Test
    public void metricsAreUploaded() throws Exception {
        resolver(SECRET);
        MetricsReporter reporter = MetricsReporter.getInstance();
        reporter.report("barcode");
        // Waits up to about ten seconds for the service to hold at least two metrics and for the
        // reporter's pending list to drain.
        for (int i = 0; i < 500 && (service.metrics.size() < 2 || !reporter.pendingMetrics.isEmpty()); i++) {
            Thread.sleep(20);
        }
        // The test reports only barcode, yet appstart reaches the service too, sent without a call
        // from the test.
        assertTrue(service.metrics.contains("appstart"));
        assertTrue(service.metrics.contains("barcode"));
        assertTrue(reporter.pendingMetrics.isEmpty());
    }
}
