/*
 * Sends JSON POST requests to a resolver service with Basic authentication and returns the status
 * code and body. The constructor encodes the credentials once and derives the base URL, API path
 * and secure flag from the given URL. postJson joins baseUrl, apiPath and the caller's path into
 * the request URL, writes the body and reads the reply through readStream, unzipping it when the
 * server reports gzip.
 */
package app.resolve;

import common.CredentialUtil;

import app.http.HttpResponse;

import util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.zip.GZIPInputStream;

public class ResolverClient {

    public final String licenseKey;
    public final String authToken;
    public String baseUrl;
    public String apiPath = "/api/v2/";
    public boolean secure;

    public ResolverClient(String licenseKey, String licenseSecret, final String url) {
        this.licenseKey = licenseKey;
        this.baseUrl = url;
        this.secure = true;

        // The token is the UTF-8 bytes of key:secret in Base64 with NO_WRAP, so it fits on the
        // single Authorization header line.
        final String concat = CredentialUtil.join(licenseKey, ":", licenseSecret);
        final byte[] bytes = concat.getBytes(StandardCharsets.UTF_8);
        this.authToken = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);

        if (this.baseUrl != null) {
            try {
                final URL parsedUrl = new URL(url);
                this.secure = parsedUrl.getProtocol().equals("https");
                this.baseUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + (parsedUrl.getPort() == -1 ? "" : ":" + parsedUrl.getPort());
                this.apiPath = parsedUrl.getPath() + "/api/v2/";
            } catch (MalformedURLException e) {
                // A URL that cannot be parsed is kept whole as baseUrl with the default apiPath,
                // and secure is cleared.
                this.baseUrl = url;
                this.secure = false;
            }
        } else {
            // With no URL, a fixed HTTPS base is used and secure stays true.
            this.baseUrl = "https://resolver.example";
        }
    }

    public final String readStream(final InputStream inputStream) {
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        final StringBuilder sb = new StringBuilder();

        try {
            // Each line gets a trailing newline, the last included, so any non-empty read ends
            // with a newline. A read error keeps the text gathered so far.
            while ((inputLine = bufferedReader.readLine()) != null) {
                sb.append(inputLine).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally
        {
            try {
                // Closes the stream it was given, so a gzip wrapper passed in is closed too.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    public HttpResponse postJson(final String path, final String jsonString) {
        HttpURLConnection urlConnection = null;

        int responseCode = 0;
        String response = "";

        final SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        final Date date = new Date();
        final Calendar calendar = Calendar.getInstance(new SimpleTimeZone(0, "GMT"), Locale.US);
        format.setCalendar(calendar);
        // The Date header uses GMT and US-locale names: day name, unpadded day of month, month
        // name, four-digit year and 24-hour time, followed by " GMT".
        final String utcTimeString = StringUtil.concat(format.format(date), " GMT");

        try {
            String fullPath = baseUrl + apiPath + path;
            URL url = new URL(fullPath);

            urlConnection = (HttpURLConnection) url.openConnection();

            // set up connection for http post
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            final ByteBuffer contentBody = StandardCharsets.UTF_8.encode(jsonString);
            // The length is the UTF-8 byte count, not the character count. Only that many bytes of
            // the backing array are written, matching the fixed-length mode.
            final int contentLength = contentBody.limit();
            urlConnection.setFixedLengthStreamingMode(contentLength);

            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            urlConnection.setRequestProperty("Date", utcTimeString);
            urlConnection.setRequestProperty("Authorization", "Basic " + authToken);
            urlConnection.setRequestProperty("Cache-Control", "no-transform");
            urlConnection.addRequestProperty("Accept-Encoding", "gzip");

            // Send POST request
            final BufferedOutputStream outStream = new BufferedOutputStream(urlConnection.getOutputStream());
            outStream.write(contentBody.array(), 0, contentLength);
            outStream.flush();

            responseCode = urlConnection.getResponseCode();

            // HttpURLConnection throws here for error status codes. That leads to the catch with
            // responseCode already set and an empty body.
            InputStream inStream = urlConnection.getInputStream();

            final String contentEncoding = urlConnection.getContentEncoding();

            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                final GZIPInputStream gzipInputStream = new GZIPInputStream(inStream);
                response = readStream(gzipInputStream);
            } else {
                response = readStream(inStream);
            }
        } catch (IOException e) {
            //noinspection UnnecessaryReturnStatement
            return new HttpResponse<>(responseCode, response);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new HttpResponse<>(responseCode, response);
    }
}
