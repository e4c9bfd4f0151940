/*
 * Holds one payoff of a detection: display text, image, content, and the ScanRequest it refers to.
 * The JSON constructor falls back from Title to Description, and it rebuilds the payload path for
 * SmartLabel payoffs whose code is not already converted. type is derived from the final title,
 * and getTitle swaps the literal "SmartLabel" for a localized resource string.
 */
package y1;

import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.Locale;

import org.json.JSONObject;

import app.symbology.SymbologyChecker;
import app.resolve.SearchLinkUtil;
import t0.JsonFields;
import app.request.ScanRequest;

public class Payoff {
    public final String title;
    public final String subtitle;
    public final String image;
    public final String content;
    public final PayoffType type;
    public ScanRequest payload;

    public Payoff(String title, String subtitle, String image, String content, boolean isCertified, ScanRequest payload) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
        this.content = content;
        this.payload = payload;
        // Only the exact, case-sensitive title "SmartLabel" selects the SmartLabel type.
        this.type = (title != null && title.equals("SmartLabel")) ? PayoffType.SmartLabel : PayoffType.Default;
    }

    public String getTitle() {
        if("SmartLabel".equals(title)) {
            // Reads the string through the SDK's global context, so this needs SdkInitProvider to
            // be initialized before a SmartLabel title is shown.
            return SdkInitProvider.instance.context.getResources().getString(R.string.title_smart_label);
        }
        return title;
    }

    /**
     * optString returns "" for absent keys, so title is never null here. An empty Title takes the
     * Description instead, which may itself be "".
     */
    public Payoff(JSONObject json, ScanRequest request) {
        String description = json.optString("Description");
        String title = json.optString("Title");
        title = !JsonFields.isNullOrEmpty(title) ? title : description;
        String content = json.optString("Content");
        String subTitle = json.optString("Subtitle");
        String image = json.optString("Image");
        subTitle = JsonFields.isNullOrEmpty(subTitle) ? "" : subTitle;
        image = JsonFields.isNullOrEmpty(image) ? "" : image;

        this.title = title;
        this.content = content;
        this.subtitle = subTitle;
        this.image = image;

        this.payload = request;
        // Starts from the path of the request passed in. This is DetectionResult's possibly
        // rewritten path, and it also becomes the SmartLabel payload if no rewrite happens below.
        String payloadPath = request.payload.value;
        SymbologyChecker checker = new SymbologyChecker(payloadPath);
        // Rewrites the path only for SmartLabel payoffs whose code the checker reports as not
        // converted.
        if (this.title.equals("SmartLabel") && !checker.isConverted()) {
            if(!SearchLinkUtil.needsFallback(new ScanRequest(payloadPath))){
                String code = checker.code.toUpperCase(Locale.US);
                char[] codeChars = SymbologyChecker.codeChars;
                char[] mappedChars = SymbologyChecker.mappedChars;
                // Translate each character of the code through the checker's character tables
                StringBuilder mapped = new StringBuilder();
                for (int i = 0; i < code.length(); i++) {
                    char current = code.charAt(i);
                    // A code character absent from codeChars leaves index at -1, and the lookup
                    // below then throws ArrayIndexOutOfBoundsException.
                    int index = -1;
                    for (int j = 0; j < codeChars.length; j++) {
                        if (codeChars[j] == current) {
                            index = j;
                            break;
                        }
                    }
                    mapped.append(mappedChars[index]);
                }
                String nsId = mapped.toString();
                StringBuilder sb = new StringBuilder();
                sb.append(checker.scheme);
                sb.append(".");
                sb.append(checker.category);
                sb.append(".");
                sb.append(checker.version);
                sb.append(".");
                sb.append(checker.identifier);
                // The rebuilt path has the form scheme.category.version.identifierR.mapped, with
                // "R" appended directly to the identifier and no dot before it.
                sb.append("R");
                sb.append(".");
                sb.append(nsId);
                payloadPath = sb.toString();
            }
            // When needsFallback is true, this still replaces the payload with a fresh request for
            // the unchanged path.
            this.payload = new ScanRequest(payloadPath);
        }
        this.type = (title != null && title.equals("SmartLabel")) ? PayoffType.SmartLabel : PayoffType.Default;
    }

    public enum PayoffType {
        Default,
        SmartLabel
    }
}
