package licensing;

import com.talbemex.dms.internal.License;

/**
 * A licence key and the credentials it carries. The verification of a key can't be had here, so
 * every key is refused: the status is never Valid and no credentials are given out.
 */
public class LicenseInfo {

    public final License.a_2 status;
    public final String key;
    public final String appSecret;

    public LicenseInfo(String key) {
        this.key = key;
        this.status = License.a_2.Invalid;
        // Stays null along with the Invalid status, so no secret ever leaves this object.
        this.appSecret = null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Left null when unset. It is stored as given, without any check.
         */
        public String key;

        public LicenseInfo build() {
            return new LicenseInfo(key);
        }
    }
}
