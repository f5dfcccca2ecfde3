/*
 * Loads the server page into a WebView built in onCreate, hands the page a NativeBridge built on
 * this activity, and turns page requests into Android actions: starting and stopping
 * TrackingService, opening battery settings, and downloading and installing an update package. The
 * WebViewClient records each page URL as it starts loading, and isTrustedPage compares that URL's
 * origin with the server's. Several flows span two calls. requestTrackingStart stores the config
 * and may ask for permissions, and onRequestPermissionsResult finishes the start. The file chooser
 * and the install-permission screen are answered in onActivityResult through the fileCallback and
 * pendingInstall fields.
 */
package com.cyretra.shanhaiwancheng;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Hosts the tracking site in a WebView and carries out what the page asks through NativeBridge.
 */
public class MainActivity extends Activity {
    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell which flow an answer
     * belongs to.
     */
    private static final int PERMISSION_REQUEST = 1;
    private static final int FILE_CHOOSER_REQUEST = 2;
    private static final int INSTALL_PERMISSION_REQUEST = 3;

    // Set by the WebViewClient as the page navigates, so bridge threads never touch the WebView.
    private volatile String pageUrl = "";
    /**
     * Config from the last requestTrackingStart, kept so that a start waiting on the permission
     * dialog still sends it. A later call replaces it.
     */
    private String pendingTrackingConfig;
    /**
     * Callback of the file chooser now open, or null once onActivityResult has answered it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Package URI waiting for the unknown-sources permission; installPackage sets it and
     * onActivityResult uses and clears it.
     */
    private Uri pendingInstall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is created in code and becomes the whole content view, so it is the only
        // child of android.R.id.content.
        WebView webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A null URL is stored as empty; that has no scheme, so isTrustedPage then returns
                // false.
                pageUrl = url == null ? "" : url;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still open is answered empty, as the page expects one answer per call.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                // createIntent builds the picker intent from the page's request, and its answer
                // comes back to onActivityResult under FILE_CHOOSER_REQUEST.
                startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                // Returning true tells the WebView that the callback will be answered later.
                return true;
            }
        });
        // The page's script reaches this object as the global named NativeBridge.
        webView.addJavascriptInterface(new NativeBridge(this), "NativeBridge");
        // SERVER_URL is both the first page loaded and the origin that isTrustedPage accepts.
        webView.loadUrl(BuildConfig.SERVER_URL);
    }

    /**
     * True only while the page shown has the server's scheme, host and port.
     */
    boolean isTrustedPage() {
        Uri page = Uri.parse(pageUrl);
        Uri server = Uri.parse(BuildConfig.SERVER_URL);
        return server.getScheme().equals(page.getScheme())
            && server.getHost().equals(page.getHost())
            && server.getPort() == page.getPort();
    }

    boolean hasBackgroundLocationPermission() {
        // Before Android 10 (Q) there is no separate background permission, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    String locationReadinessJson() {
        try {
            // If the readiness object cannot be serialised, the page gets an empty JSON object.
            return TrackingService.readiness(this).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean locationGranted() {
        // Either fine or coarse location is enough to start tracking.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    void requestTrackingStart(String configJson) {
        pendingTrackingConfig = configJson;
        List<String> missing = new ArrayList<>();
        // When neither is held, both location permissions are requested together.
        if (!locationGranted()) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The notification permission exists only from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (missing.isEmpty()) {
            startTrackingService();
        } else {
            // The service is then started from onRequestPermissionsResult, not here.
            requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Tracking needs a location grant; a refused notification permission only hides the
        // notification.
        if (requestCode == PERMISSION_REQUEST && locationGranted()) startTrackingService();
    }

    private void startTrackingService() {
        Intent intent = new Intent(this, TrackingService.class)
            .setAction(TrackingService.ACTION_START)
            .putExtra(TrackingService.EXTRA_CONFIG, pendingTrackingConfig);
        // Because it is started as a foreground service, TrackingService must call startForeground
        // soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    void stopTrackingService(String reason) {
        // Stopping goes through startService with ACTION_STOP rather than stopService, so the
        // service receives the reason as an extra.
        startService(new Intent(this, TrackingService.class)
            .setAction(TrackingService.ACTION_STOP)
            .putExtra(TrackingService.EXTRA_REASON, reason));
    }

    void openBatterySettings() {
        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri()));
    }

    private Uri packageUri() {
        return Uri.parse("package:" + getPackageName());
    }

    /**
     * Runs on the bridge's thread. The package is installed only when its SHA-256 matches the
     * given hex; otherwise the download is deleted.
     */
    void downloadAndInstallUpdate(String url, String sha256) {
        // Every download writes to the same cache file, replacing the one before.
        File folder = new File(getCacheDir(), "updates");
        File apk = new File(folder, "update.apk");
        try {
            folder.mkdirs();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each chunk is hashed and written in one pass, so the file is hashed exactly as it
            // was saved.
            try (InputStream input = new URL(url).openStream(); OutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            // Produces lower-case hex, two digits per byte, 64 characters in all. The check below
            // ignores case and trims the given value.
            for (byte value : digest.digest()) hex.append(String.format("%02x", value));
            if (sha256 == null || !hex.toString().equalsIgnoreCase(sha256.trim())) {
                apk.delete();
                return;
            }
            // The authority must equal the one the app's FileProvider is declared under. The
            // content URI lets the installer read a file from private cache.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            // This method runs off the UI thread, so the install is posted to it.
            runOnUiThread(() -> installPackage(uri));
        } catch (Exception e) {
            // Any failure, whether network, I/O or the digest lookup, deletes the partial file,
            // and nothing is reported to the page.
            apk.delete();
        }
    }

    private void installPackage(Uri uri) {
        // Where installs from this app are not yet allowed, the user is sent to allow them first,
        // and the install goes on when they come back.
        if (!getPackageManager().canRequestPackageInstalls()) {
            pendingInstall = uri;
            startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri()), INSTALL_PERMISSION_REQUEST);
            return;
        }
        // The read grant lets the installer open the content URI.
        startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data gives null, which tells the WebView that no
        // file was chosen.
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
            fileCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            fileCallback = null;
        } else if (requestCode == INSTALL_PERMISSION_REQUEST && pendingInstall != null
            && getPackageManager().canRequestPackageInstalls()) {
            installPackage(pendingInstall);
            pendingInstall = null;
        }
    }
}
