package app.resolve;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the client info JSON sent to the resolver server.
 */
public class ClientInfo {

    /**
     * The app name.
     */
    public String appName = null;

    /**
     * The version of the app, from the package's versionName.
     */
    public String appVersion = null;

    /**
     * The version of the SDK
     */
    public String sdkVersion = null;

    /**
     * Android context
     */
    public final Context context;

    /**
     *
     * @param context - Android context
     */
    public ClientInfo(Context context) {
        this.context = context;
    }

    /**
     *
     * @param includeLicense - true adds the SDK version and SDK user, false adds location and language
     * @param licenseKey - the SDK user to embed in the payload; the app name is used when empty
     * @return - a JSONObject containing the ClientInfo payload.
     */
    public JSONObject buildPayload(boolean includeLicense, String licenseKey) {
        JSONObject payload = new JSONObject();

        final Resources resources = this.context.getResources();

        String appId = null;

        // App info is reloaded on every call, which overwrites appName and appVersion.
        loadAppInfo();

        appId = this.context.getPackageName();

        // The placeholder is sent when the package name is null or empty.
        if(appId == null || appId.isEmpty()) {
            appId = "YOUR_APP_ID";
        }

        final Configuration config = resources.getConfiguration();
        // The Locale object itself is stored under Language.
        Locale locale = config.locale;
        String phoneManufacturer = Build.MANUFACTURER;
        String phoneModel = Build.MODEL;
        if(phoneManufacturer == null) {
            phoneManufacturer = "None";
        }
        if(phoneModel == null) {
            phoneModel = "None";
        }
        String androidVer = Integer.toString(Build.VERSION.SDK_INT);

        try {
            payload.put("SystemName", "Android");
            payload.put("SystemVersion", androidVer);
            payload.put("Manufacturer", phoneManufacturer);
            payload.put("Model", phoneModel);
            payload.put("AppId", appId);

            // Metric payloads carry the SDK version and user. Resolve payloads carry empty
            // coordinates and the language instead.
            if (includeLicense) {
                payload.put("MobileSDKVersion", "3.3");

                // Resolver SDK user.
                if(licenseKey == null || licenseKey.equals("")) {
                    payload.put("ResolverSDKUser", appName);
                } else {
                    payload.put("ResolverSDKUser", licenseKey);
                }
            } else {
                payload.put("Latitude", "");
                payload.put("Longitude", "");
                payload.put("Language", locale);
            }

            payload.put("AppName", appName);
            payload.put("AppVersion", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }

    /**
     * Loads the application info (name, version, etc) into the fields
     */
    public void loadAppInfo() {
        // These defaults remain if the package lookup fails or the package manager is null.
        appName = "Unknown";

        appVersion = "Unknown";

        PackageManager packageManager = null;
        PackageInfo packageInfo = null;
        ApplicationInfo applicationInfo = null;

        try {
            String packageName = this.context.getPackageName();

            packageManager = this.context.getPackageManager();

            if(packageName != null) {

                if(packageManager != null) {
                    packageInfo = packageManager.getPackageInfo(packageName, 0);

                    if(packageInfo.versionName != null) {
                        appVersion = packageInfo.versionName;
                    }

                    // Any NameNotFoundException skips the label, so appName can stay "Unknown"
                    // even when the version was found.
                    applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                    final CharSequence _appName = packageManager.getApplicationLabel(applicationInfo);

                    appName = _appName.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // SDK version reported to the resolver
        sdkVersion = "3.3";
    }

}
