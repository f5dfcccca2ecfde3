/*
 * Robolectric tests that build MainActivity, take the WebView and its registered NativeBridge from
 * the shadows, and drive them as the page would. Before each test, launch reports a page start at
 * the server URL, so the bridge begins on the trusted origin; navigate moves it elsewhere. The
 * tests check permission requests and their answers, the intents sent to TrackingService, the
 * settings and installer screens started, and the file chooser round trip. They use shadows to
 * grant permissions, set system values and feed activity results.
 */
package com.cyretra.shanhaiwancheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both location permissions, granted together once the permission dialog has been shown.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Application app;
    private MainActivity activity;
    private WebView webView;
    private NativeBridge bridge;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onCreate sets the WebView as the content view, so it is the first and only child of the
        // content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The object registered under the script name is the same bridge the page would call.
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
        // The shadow WebView loads nothing, so the page start is reported by hand to set the URL
        // that the trust check reads.
        navigate(BuildConfig.SERVER_URL);
    }

    /** Tells the WebViewClient that a page starts loading, as the WebView would. */
    private void navigate(String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    @Test
    public void opensTrackingSiteWithBridge() {
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(BuildConfig.SERVER_URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(bridge);
    }

    @Test
    public void bridgeAnswersOnlyTheServersOrigin() throws Exception {
        // Granting background location makes capabilities report true whatever SDK level is
        // emulated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(bridge.isNativeApp());
        JSONObject capabilities = new JSONObject(bridge.capabilities());
        assertEquals(BuildConfig.VERSION_NAME, capabilities.getString("version"));
        assertTrue(capabilities.getBoolean("backgroundLocation"));
        // The battery percentage is set through the BatteryManager shadow so the bridge has a
        // known value to return.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertEquals(57, bridge.batteryPercent());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", bridge.deviceId());

        // The server's host under another scheme or port is another origin too.
        Uri server = Uri.parse(BuildConfig.SERVER_URL);
        String otherScheme = ("https".equals(server.getScheme()) ? "http" : "https")
            + BuildConfig.SERVER_URL.substring(server.getScheme().length());
        // Rebuilds the authority with the port plus one, so 8080 becomes 8081. A server URL
        // without a port gives -1 + 1 = 0.
        String otherPort = server.buildUpon().encodedAuthority(server.getHost() + ":" + (server.getPort() + 1)).toString();
        for (String url : new String[]{"https://elsewhere.example/", otherScheme, otherPort}) {
            navigate(url);
            // Off the server's origin, every call is expected to give its neutral answer: false,
            // an empty JSON object, an empty id and -1 for battery.
            assertFalse(url, bridge.isNativeApp());
            assertEquals("{}", bridge.capabilities());
            assertEquals("{}", bridge.locationReadiness());
            assertEquals("", bridge.deviceId());
            assertEquals(-1, bridge.batteryPercent());
        }
    }

    @Test
    public void locationReadinessReportsRealState() throws Exception {
        // No permission has been granted yet, so both flags start false.
        JSONObject before = new JSONObject(bridge.locationReadiness());
        assertFalse(before.getBoolean("preciseLocationGranted"));
        assertFalse(before.getBoolean("notificationPermissionGranted"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        JSONObject after = new JSONObject(bridge.locationReadiness());
        assertTrue(after.getBoolean("preciseLocationGranted"));
        assertTrue(after.getBoolean("notificationPermissionGranted"));
        // Fine location alone does not set the background flag.
        assertFalse(after.getBoolean("backgroundLocationGranted"));
        // Only presence is checked, because the test does not control these system states.
        assertTrue(after.has("locationServicesEnabled"));
        assertTrue(after.has("batteryOptimizationIgnored"));
    }

    /**
     * Calls startTracking and grants location once the request is seen. It then passes a result
     * with notifications refused and returns the service intent that the activity sent.
     * onRequestPermissionsResult reads the granted state, not the array, so the refusal does not
     * block the start.
     */
    private Intent startTrackingGranted(String config) {
        bridge.startTracking(config);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startTrackingAsksPermissionThenStartsService() {
        // The page's config must reach the service intent unchanged.
        Intent started = startTrackingGranted("{\"waybillId\":\"WB-1\"}");
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(TrackingService.ACTION_START, started.getAction());
        assertEquals("{\"waybillId\":\"WB-1\"}", started.getStringExtra(TrackingService.EXTRA_CONFIG));
    }

    @Test
    public void refusedLocationStartsNoService() {
        // Nothing is granted, so a request is made. The refusal leaves location ungranted, and no
        // start follows.
        bridge.startTracking("{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationTapOpensMainActivity() {
        Intent started = startTrackingGranted("{\"plateNo\":\"沪A12345\"}");
        // The start intent is replayed into a real service instance so its foreground notification
        // can be read.
        ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class, started);
        try {
            TrackingService service = controller.create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertNotNull(notification);
            // The intent saved in the PendingIntent is what a tap on the notification would
            // launch.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        } finally {
            // The service is destroyed even on failure, so it does not carry over into other
            // tests.
            controller.destroy();
        }
    }

    @Test
    public void stopTrackingSendsStopWithReason() {
        // Stopping needs no permission, so the stop intent is sent straight away.
        bridge.stopTracking("logout");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_STOP, stop.getAction());
        assertEquals("logout", stop.getStringExtra(TrackingService.EXTRA_REASON));
    }

    @Test
    public void batterySettingsAskToIgnoreOptimisation() {
        bridge.openBatteryOptimizationSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        // The data URI carries the app's package name, as in package:com.example.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void updateInstallsOnlyWithMatchingHash() throws Exception {
        // A local file's URL is downloaded through URL.openStream like any other URL.
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), "package".getBytes(StandardCharsets.UTF_8));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        // Computes the hex digest the same way as the production code does.
        for (byte value : digest.digest(Files.readAllBytes(apk.toPath()))) hex.append(String.format("%02x", value));
        File saved = new File(activity.getCacheDir(), "updates/update.apk");

        // This call checks the rejection path: no installer or settings screen starts, and the
        // saved file is deleted.
        bridge.downloadAndInstallUpdate(apk.toURI().toString(), "0".repeat(64));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(saved.exists());

        // Installs from this app are not yet allowed: the settings screen comes first.
        bridge.downloadAndInstallUpdate(apk.toURI().toString(), hex.toString().toUpperCase());
        ShadowActivity.IntentForResult allow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.intent.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The settings screen's result runs onActivityResult, which installs the pending package
        // now that installs are allowed.
        shadowOf(activity).receiveResult(allow.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The content scheme shows that the installer gets the FileProvider URI, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After a matching hash, the download stays in cache for the installer.
        assertTrue(saved.exists());
    }

    @Test
    public void fileChooserHandsPickedFileToPage() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        // FileChooserParams is abstract, so the test supplies one whose createIntent returns a
        // known intent.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return pick; }
        }));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The activity must start the page's picker intent itself, unchanged.
        assertSame(pick, chooser.intent);
        Uri file = Uri.parse("content://documents/receipt.jpg");
        // The result carries one picked URI, which the callback should receive as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, received[0].length);
        assertEquals(file, received[0][0]);
    }
}
