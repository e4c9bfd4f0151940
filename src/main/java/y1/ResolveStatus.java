/*
 * Connects a resolver engine to a result handler. Creating it starts metrics reporting on the
 * engine. Its callback turns resolve outcomes into messages on the handler's message handler: what
 * 1 carries a DetectionResult, and what 2 carries the request and status.
 */
package y1;

import app.resolve.DetectionHandler;
import app.resolve.ResolverExecutor;
import app.metrics.MetricsReporter;
import app.request.ScanRequest;

public class ResolveStatus {

    public enum Status {
        Error_Invalid_License_Key,
        Error_Network,
        Error_Invalid_Response,
        Error_Unsupported_Resolver,
        Error_Unsupported_Symbology,
        None,
    }

    public final ResolverExecutor engine;
    public final DetectionHandler resultHandler;

    public ResolveStatus(ResolverExecutor engine, DetectionHandler resultHandler) {
        this.engine = engine;
        this.resultHandler = resultHandler;
        // Metrics go through the resolver's client
        MetricsReporter.getInstance().start(engine);
    }

    public ResolverExecutor.ResolveListener callback = new ResolverExecutor.ResolveListener() {
        @Override
        public void onResolveStatus(ScanRequest request, Status status) {
            DetectionHandler.ResultHolder holder = new DetectionHandler.ResultHolder(request, status);
            // Message code 2 marks a status report. Code 1, used below, marks a resolved result,
            // so the receiving handler must switch on these same numbers.
            resultHandler.handler.obtainMessage(2, holder).sendToTarget();
        }

        @Override
        public void onResolved(DetectionResult result) {
            resultHandler.handler.obtainMessage(1, result).sendToTarget();
        }
    };
}
