package resolverservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the resolver service, which can't be had. A small HTTPS server on this machine's
 * loopback address, with a self-signed key made by keytool when it starts:
 * - POST /api/v2/payoffcpm/&lt;payload path&gt; looks the path up in the data file it is given (a JSON
 *   object of payload path to {"Payoffs": [...]}) and answers the resolver's response JSON with
 *   Result, PayloadPath and Payoffs; a path without payoffs or a body that isn't JSON gets 400.
 * - POST /api/v2/metric/&lt;name&gt; takes the client-info JSON and keeps the metric name.
 * Every request needs the Basic credentials it was started with, else it gets 401.
 */
public class ResolverService {

    public final HttpsServer server;
    public final JSONObject data;
    public final String authorization;
    public final List<String> metrics = new ArrayList<>();
    /**
     * Trusts this server's certificate only.
     */
    public final SSLSocketFactory clientSocketFactory;

    public ResolverService(File dataFile, String user, String password) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));

        // self-signed key for the loopback address, made for this run
        File keyFile = File.createTempFile("resolver", ".p12");
        keyFile.delete();
        char[] pass = "resolver".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keyFile.getPath(), "-storetype", "PKCS12",
                "-storepass", "resolver", "-alias", "resolver", "-keyalg", "RSA", "-validity", "1",
                "-dname", "CN=resolver", "-ext", "SAN=ip:127.0.0.1,ip:::1")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, pass);
        }
        keyFile.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("resolver", keys.getCertificate("resolver"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        clientSocketFactory = clientContext.getSocketFactory();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/api/v2/", this::handle);
        server.start();
    }

    /**
     * The base URL the resolver client is given.
     */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "https://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().substring("/api/v2/".length());
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, HttpURLConnection.HTTP_BAD_METHOD, "");
        } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"resolver\"");
            answer(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "");
        } else {
            JSONObject clientInfo;
            try {
                clientInfo = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                clientInfo = null;
            }
            if (clientInfo == null) {
                answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "");
            } else if (path.startsWith("metric/")) {
                synchronized (metrics) {
                    metrics.add(path.substring("metric/".length()));
                }
                answer(exchange, HttpURLConnection.HTTP_OK, "");
            } else if (path.startsWith("payoffcpm/")) {
                String payloadPath = path.substring("payoffcpm/".length());
                JSONObject entry = data.optJSONObject(payloadPath);
                if (entry == null || entry.optJSONArray("Payoffs") == null) {
                    answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "");
                } else {
                    try {
                        JSONObject response = new JSONObject();
                        response.put("Result", "OK");
                        response.put("PayloadPath", payloadPath);
                        response.put("Payoffs", entry.getJSONArray("Payoffs"));
                        answer(exchange, HttpURLConnection.HTTP_OK, response.toString());
                    } catch (JSONException e) {
                        answer(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "");
                    }
                }
            } else {
                answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, "");
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
