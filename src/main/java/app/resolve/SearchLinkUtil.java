package app.resolve;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.request.ScanRequest;
import app.symbology.SymbologyChecker;

public class SearchLinkUtil {
    /**
     * Helper to generate a Google search URI for the specified query
     * @param query the text to search for
     * @return the search URI, or null if the query could not be encoded
     */
    public static String buildGoogleSearchUrl(String query) {
        String uri = null;

        try {
            // The query is put into the q parameter after URL encoding, and tbm=shop selects the
            // shopping results.
            String template = "https://www.google.com/search?q=%s&tbm=shop";
            uri = String.format(template, URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException | NullPointerException e) {
            return uri;
        }

        return uri;
    }

    /**
     * Determines whether a code requires display of google search results.
     * @param scanRequest the request containing code data
     * @return true if the code's symbology should fall back to a search
     */
    public static boolean needsFallback(ScanRequest scanRequest) {
        SymbologyChecker classifier = new SymbologyChecker(scanRequest.payload.value);
        return classifier.isUpcA()
                || classifier.isUpcE()
                || classifier.isEan13()
                || classifier.isEan8()
                || classifier.isItf14()
                || classifier.isDataBar()
                || (classifier.isTalbemexCode() && classifier.version.equals("v9") && (classifier.getSubtype() == 2));
    }
}
