/*
 * Exposes native phone features to JavaScript in a WebView through its @JavascriptInterface
 * methods. Every exposed method first asks MainActivity whether the loaded page is trusted. An
 * untrusted page gets "{}", "", -1, false or no action instead. Actions that start or stop
 * tracking or open settings are posted to the UI thread. The update download is handed straight to
 * the activity on the calling thread.
 */
package com.cyretra.shanhaiwancheng;

import android.content.Context;
import android.os.BatteryManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeBridge {
    private final MainActivity activity;

    NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Checked on every call rather than once at construction, so the answer follows whichever page
     * is currently loaded.
     */
    private boolean trusted() {
        return activity.isTrustedPage();
    }

    @JavascriptInterface
    public boolean isNativeApp() {
        return trusted();
    }

    @JavascriptInterface
    public String capabilities() {
        JSONObject value = new JSONObject();
        try {
            value.put("platform", "android");
            value.put("version", BuildConfig.VERSION_NAME);
            value.put("versionCode", BuildConfig.VERSION_CODE);
            value.put("backgroundLocation", activity.hasBackgroundLocationPermission());
            value.put("offlineTrackingQueue", true);
            value.put("nativeFileChooser", true);
            value.put("server", BuildConfig.SERVER_URL);
        } catch (JSONException ignored) {
        }
        // The object is built either way, but an untrusted page only ever sees an empty JSON
        // object, so no version, server or permission state leaks to it.
        return trusted() ? value.toString() : "{}";
    }

    @JavascriptInterface
    public String locationReadiness() {
        return trusted() ? activity.locationReadinessJson() : "{}";
    }

    @JavascriptInterface
    public String deviceId() {
        if (!trusted()) return "";
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public int batteryPercent() {
        if (!trusted()) return -1;
        BatteryManager manager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // -1 means "unknown" in both cases: an untrusted page, or no battery service from the
        // system.
        return manager == null ? -1 : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    @JavascriptInterface
    public void startTracking(String configJson) {
        if (!trusted()) return;
        // WebView calls bridge methods on a background thread, so the activity work is posted to
        // the UI thread. The config string is passed on unparsed.
        activity.runOnUiThread(() -> activity.requestTrackingStart(configJson));
    }

    @JavascriptInterface
    public void stopTracking(String reason) {
        if (!trusted()) return;
        activity.runOnUiThread(() -> activity.stopTrackingService(reason));
    }

    @JavascriptInterface
    public void openBatteryOptimizationSettings() {
        if (!trusted()) return;
        activity.runOnUiThread(activity::openBatterySettings);
    }

    @JavascriptInterface
    public void downloadAndInstallUpdate(String url, String sha256) {
        if (!trusted()) return;
        // Unlike the other actions, this is not posted to the UI thread.
        activity.downloadAndInstallUpdate(url, sha256);
    }
}
