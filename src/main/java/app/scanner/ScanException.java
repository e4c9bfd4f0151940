/*
 * A scan error with a literal message or one loaded from a string resource id.
 */
package app.scanner;

import com.talbemex.dms.internal.SdkInitProvider;

public class ScanException extends Exception {

    public ScanException(String msg) {
        super(msg);
    }

    public ScanException(int resId) {
        super(SdkInitProvider.instance.context.getResources().getString(resId));
    }
}
