/*
 * Runs server work on an ExecutorService: metric reports and symbol resolution, each a Runnable
 * task that reports its outcome through a listener callback. Tasks share the executor's
 * ResolverClient for HTTP posts and the license key, and its ClientInfo for the JSON payload.
 * ResolveTask.run skips the work if the thread is already interrupted, otherwise it calls execute.
 * ResolveSymbolTask first rejects unresolvable values. For values needing a fallback it builds a
 * search-link DetectionResult locally without any request. Otherwise, if the client is secure, it
 * posts to a payoffcpm resource and maps the HTTP status to a result or a ResolveStatus.
 */
package app.resolve;

import android.net.Uri;
import android.util.Patterns;

import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

import a.StringBuilders;
import app.http.HttpResponse;
import app.request.ScanRequest;
import app.symbology.SymbologyChecker;
import json.JsonFields;
import y1.DetectionException;
import y1.DetectionResult;
import y1.ResolveStatus;

/**
 * The ResolverExecutor executes the work tasks sent to it. Namely, the resolving and metric
 * reporting tasks.
 */
public class ResolverExecutor {

    /**
     * Stays null only until a constructor runs; both constructors assign it.
     */
    public ExecutorService executor = null;

    /**
     * Submitted tasks
     */
    public List<Future<?>> tasks = new ArrayList<>();

    /**
     * The client used by the tasks for server requests and the license key.
     */
    public final ResolverClient client;

    /**
     * The device info object given to tasks to get device information.
     */
    public final ClientInfo info;

    /**
     * Creates its own fixed pool. numThreads below 1 makes Executors.newFixedThreadPool throw
     * IllegalArgumentException.
     */
    public ResolverExecutor(int numThreads, ResolverClient client, ClientInfo info) {
        this.executor = Executors.newFixedThreadPool(numThreads);
        this.client = client;
        this.info = info;
    }

    /**
     * Uses an existing ExecutorService instead of creating a fixed pool.
     */
    public ResolverExecutor(ExecutorService executor, ResolverClient client, ClientInfo info) {
        this.executor = executor;
        this.client = client;
        this.info = info;
    }

    // region Task Base Class
    public static abstract class ResolveTask implements Runnable {
        public final ResolverClient client;
        public final ClientInfo info;

        public ResolveTask(ResolverClient client, ClientInfo info) {
            this.client = client;
            this.info = info;
        }

        /**
         * Thread.interrupted both tests and clears the flag. An interrupted task ends silently
         * without calling any listener, and execute is never entered.
         */
        public void run() {
            try {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                execute();
            } catch(InterruptedException ex) {
                // Purposefully ignored
            }
        }

        /**
         * Implementations run on the executor's thread and report their outcome only through their
         * own listener.
         */
        public abstract void execute();
    }
    // endregion

    // region Metric Task
    public static class MetricTask extends ResolveTask {
        public final String metricName;
        public final MetricListener listener;

        public MetricTask(
                ResolverClient client,
                ClientInfo info,
                String metricName,
                MetricListener listener) {
            super(client, info);
            this.metricName = metricName;
            this.listener = listener;
        }

        public void execute() {
            // For example, metricName "wmaudio" gives the resource "metric/wmaudio".
            final String resource = StringBuilders.startWith("metric/").append(this.metricName).toString();

            JSONObject payload = null;
            String jsonBody = null;

            // With includeLicense true the payload carries the SDK version and the SDK user. A
            // null or empty license key falls back to the app name.
            payload = this.info.buildPayload(true, this.client.licenseKey);
            jsonBody = payload.toString();

            try {
                // Every HTTP status, including error codes, goes to onResult; only exceptions
                // reach onFailure. An exception thrown inside onResult is caught too, so onFailure
                // can follow onResult.
                HttpResponse response = this.client.postJson(resource, jsonBody);
                String.format("Metric: %s, server: %s, result: %d", metricName, this.client.baseUrl, response.statusCode);
                this.listener.onResult(metricName, response.statusCode);
            } catch (Exception ex) {
                this.listener.onFailure(metricName);
            }
        }
    }

    public interface MetricListener {
        void onResult(String metricName, int statusCode);

        void onFailure(String metricName);
    }
    // endregion Metric Task

    // region Resolve Symbol Task

    public static class ResolveSymbolTask extends ResolveTask {
        public final ScanRequest symbol;
        public final ResolveListener listener;

        public ResolveSymbolTask(ResolverClient client, ClientInfo info, ScanRequest symbol, ResolveListener listener) {
            super(client, info);
            this.symbol = symbol;
            this.listener = listener;
        }

        /**
         * The steps run in a fixed order: unresolvable check, local fallback, secure-client check,
         * then the server request. Each earlier step returns early.
         */
        public void execute() {
            String url = null;
            String jsonBody = null;

            SymbologyChecker validator = new SymbologyChecker(symbol.payload.value);
            if(validator.isUnresolvable()) { // only resolve symbologies that can be resolved
                listener.onResolveStatus(symbol, ResolveStatus.Status.Error_Unsupported_Symbology);
                return;
            }

            // The fallback branch never contacts the server and always returns after one listener
            // call.
            if (SearchLinkUtil.needsFallback(symbol)) {
                String value = symbol.payload.value;
                String keyword;
                String detail = "";
                DetectionResult detectionResult = null;

                SymbologyChecker symbologyChecker = new SymbologyChecker(value);
                // url defaults to the checker's value, so a branch that does not replace it keeps
                // that raw value as the link.
                url = symbologyChecker.value;
                if (symbologyChecker.isProductCode() ||
                        symbologyChecker.isShortProductCode() ||
                        symbologyChecker.isExtendedProductCode()) {
                    keyword = symbologyChecker.value;
                    url = SearchLinkUtil.buildGoogleSearchUrl(keyword);
                }
                // UPC family: prefer the UPC-A, then EAN-13, then GTIN-14 value
                else if (symbologyChecker.isUpcFamily()) {
                    // getValue results are cast to String. Each later symbology is consulted only
                    // when the earlier one is null, and the checker's value is the last resort.
                    keyword = (String) symbol.getValue(ScanRequest.Symbology.UPC_A);
                    if (keyword == null) {
                        keyword = (String) symbol.getValue(ScanRequest.Symbology.EAN_13);
                        if (keyword == null) {
                            keyword = (String) symbol.getValue(ScanRequest.Symbology.GTIN_14);
                            if (keyword == null) {
                                keyword = symbologyChecker.value;
                            }
                        }
                    }

                    url = SearchLinkUtil.buildGoogleSearchUrl(keyword);
                }
                // symbology returns raw data; search for it unless it is a web URL
                else if (symbologyChecker.isRawText()) {
                    String data = symbologyChecker.value;
                    keyword = data;
                    Uri uri = Uri.parse(JsonFields.toUriString(data));
                    boolean isUrl;
                    // A value with a scheme and no line breaks counts as a URL only when the
                    // scheme contains "http", so "mailto:x" is searched instead. A schemeless
                    // value counts when it matches Patterns.WEB_URL.
                    if (uri.getScheme() != null && !data.contains("\n") && !data.contains("\r")) {
                        if (uri.getScheme().contains("http")) {
                            isUrl = true;
                            Uri.parse(JsonFields.toUriString(data));
                        } else {
                            isUrl = false;
                        }
                    } else if (Patterns.WEB_URL.matcher(data).matches()) {
                        isUrl = true;
                        Uri.parse(data);
                    } else {
                        isUrl = false;
                    }
                    // A URL keeps url as the raw value so it is used directly; any other text
                    // becomes a search link.
                    if (! isUrl) {
                        url = SearchLinkUtil.buildGoogleSearchUrl(keyword);
                    }
                }
                else if (symbologyChecker.version.equals("v9") && symbologyChecker.getSubtype() == 2) {
                    // detail comes from the DataBar value and keyword is a localized title, while
                    // the search uses the GTIN-14 value.
                    detail = (String) symbol.getValue(ScanRequest.Symbology.DataBar);
                    String gtin = (String) symbol.getValue(ScanRequest.Symbology.GTIN_14);
                    keyword = SdkInitProvider.instance.context.getResources().getString(R.string.title_expanded_fresh);
                    url = SearchLinkUtil.buildGoogleSearchUrl(gtin);
                } else {
                    keyword = null;
                }

                // Only a null url leads to Error_Invalid_Response; the final else keeps the
                // default url, so it still yields a result with a null keyword.
                if (url != null) {
                    detectionResult = new DetectionResult(this.symbol, keyword, detail, "", url, value, true);
                }

                if (detectionResult != null) {
                    this.listener.onResolved(detectionResult);
                } else {
                    this.listener.onResolveStatus(this.symbol, ResolveStatus.Status.Error_Invalid_Response);
                }
                return;
            }

            // A non-secure client never posts and reports Error_Unsupported_Resolver instead.
            if (!this.client.secure) {
                this.listener.onResolveStatus(this.symbol, ResolveStatus.Status.Error_Unsupported_Resolver);
                return;
            }

            final StringBuilder resource = StringBuilders.startWith("payoffcpm/");

            String value = this.symbol.payload.value;
            SymbologyChecker symbologyChecker = new SymbologyChecker(value);
            // hex-encode the last dot-separated part of the id
            if (symbologyChecker.hasResolverId() &&
                    !symbologyChecker.isProductCode() &&
                    !symbologyChecker.isShortProductCode() &&
                    !symbologyChecker.isUpcFamily() &&
                    !symbologyChecker.isExtendedProductCode()) {
                // split takes a regex, so "[.]" matches a literal dot. For example, "ab.cd.XY"
                // keeps "ab." and "cd." and turns "XY" into "5859", giving "ab.cd.5859". A value
                // with no dot is hex-encoded whole. Trailing empty parts are dropped, so "ab."
                // becomes just the hex of "ab".
                String[] parts = value.split("[.]");
                StringBuilder resolverID = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    if (i == parts.length - 1) {
                        String oldPart = parts[parts.length - 1];
                        String newPart = "";
                        StringBuilder builder = new StringBuilder();
                        for (int j = 0; j < oldPart.length(); j++) {
                            String next = String.format("%02X", (int) oldPart.charAt(j));
                            builder.append(next);
                        }
                        newPart = builder.toString();
                        resolverID.append(newPart);
                    } else {
                        resolverID.append(parts[i] + ".");
                    }
                }
                value = resolverID.toString();
            }

            // For example, "payoffcpm/ab.cd.5859?clientdata=3.3".
            url = resource
                    .append(value)
                    .append("?clientdata=")
                    .append("3.3")
                    .toString();

            // With includeLicense false the payload carries the locale and empty coordinates
            // instead of the SDK version and user.
            JSONObject payload = this.info.buildPayload(false, null);
            jsonBody = payload.toString();

            try {
                HttpResponse response = this.client.postJson(url, jsonBody);
                String.format("Resolve - server: %s, result: %d", this.client.baseUrl, response.statusCode);
                ResolveStatus.Status status;
                // Status 200 builds the result from the body cast to String; 400 maps to
                // Error_Invalid_Response; 401 maps to Error_Invalid_License_Key. Every other code,
                // including other 2xx codes, maps to Error_Network.
                switch (response.statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        DetectionResult result = new DetectionResult(this.symbol, (String) response.body);
                        this.listener.onResolved(result);
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        status = ResolveStatus.Status.Error_Invalid_Response;
                        this.listener.onResolveStatus(this.symbol, status);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        status = ResolveStatus.Status.Error_Invalid_License_Key;
                        this.listener.onResolveStatus(this.symbol, status);
                        break;
                    default:
                        status = ResolveStatus.Status.Error_Network;
                        this.listener.onResolveStatus(this.symbol, status);
                }
            } catch (DetectionException ex) {
                // Any exception other than DetectionException maps to Error_Network below,
                // including one thrown from inside a listener callback.
                this.listener.onResolveStatus(this.symbol, ResolveStatus.Status.Error_Invalid_Response);
            } catch (Exception ex) {
                this.listener.onResolveStatus(this.symbol, ResolveStatus.Status.Error_Network);
            }
        }
    }
    // endregion Resolve Symbol Task

    public interface ResolveListener {
        /**
         * A task that runs to the end usually makes one of these calls, on the thread that runs
         * the task rather than the UI thread.
         */
        void onResolveStatus(ScanRequest request, ResolveStatus.Status status);

        void onResolved(DetectionResult result);
    }
}
