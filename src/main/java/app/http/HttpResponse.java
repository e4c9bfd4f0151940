package app.http;

/**
 * Status code and body of one HTTP response.
 */
public class HttpResponse<T> {
    /**
     * The status code is stored as given, with no range check.
     */
    public final int statusCode;
    public final T body;

    public HttpResponse(int statusCode, T body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
