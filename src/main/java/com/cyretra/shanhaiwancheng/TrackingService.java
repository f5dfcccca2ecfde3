/*
 * Runs as a foreground service that turns location fixes into JSON points, saves them in a local
 * queue and posts them to the server in batches of up to 100. Config comes from the start intent
 * or the saved "active_config" preference, and a server session check replaces it every 60 s.
 * Speed and waybill state set the minimum gap between saved points. The main thread and the single
 * uploader thread share the volatile config fields. Uploads and session checks both run on the
 * uploader thread, so they never overlap each other.
 */
package com.cyretra.shanhaiwancheng;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that records driver locations into a local queue and uploads them
 * using the WebView cookie jar for authentication.
 */
public class TrackingService extends Service implements LocationListener {
    static final String ACTION_START = "com.cyretra.shanhaiwancheng.START_TRACKING";
    static final String ACTION_STOP = "com.cyretra.shanhaiwancheng.STOP_TRACKING";
    /**
     * Key for the JSON config string that onStartCommand passes to applyConfig.
     */
    static final String EXTRA_CONFIG = "trackingConfig";
    static final String EXTRA_REASON = "stopReason";

    private static final String CHANNEL_ID = "transport_tracking";
    /**
     * One id is used by both startForeground and the refresh's notify, so a refresh rewrites the
     * shown notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 3018;

    /**
     * With a single worker thread, flush loops and session refreshes run one at a time in the
     * order they are submitted.
     */
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();
    /**
     * Set while a flush task is queued or running, so flushQueue calls during that time return at
     * once. The running loop still uploads points added meanwhile, because it peeks the queue
     * again after each successful batch.
     */
    private final AtomicBoolean uploading = new AtomicBoolean(false);
    private final Handler missionHandler = new Handler(Looper.getMainLooper());

    private TrackingQueueDb queue;
    private SharedPreferences preferences;
    private LocationManager locationManager;
    /**
     * Stays null if the power service is missing, so every use of it checks for null first.
     */
    private PowerManager.WakeLock uploadWakeLock;

    /**
     * These fields are written on the main thread by applyConfig and on the uploader thread by
     * refreshSessionState, and both threads read them.
     */
    private volatile String waybillId = "";
    private volatile String driverType = "";
    private volatile String plateNo = "";
    private volatile int liveMovingIntervalSeconds = 60;
    private volatile int liveStationaryIntervalSeconds = 300;
    private volatile int waybillMovingIntervalSeconds = 30;
    private volatile int waybillStationaryIntervalSeconds = 120;
    private volatile int maxOfflineHours = 24;
    /**
     * Wall-clock millis of the last saved point. A value of 0 means the next usable fix is saved
     * whatever the interval.
     */
    private volatile long lastCapturedAt = 0;

    /**
     * Each run does a session refresh, then registers the providers again and schedules itself
     * once more, giving a refresh about every 60 s while tracking stays active.
     */
    private final Runnable missionRefresh = new Runnable() {
        @Override
        public void run() {
            // The network call must stay off the main thread. Here it also waits behind any flush
            // already queued.
            uploader.execute(() -> {
                refreshSessionState();
                // Provider registration and the next 60 s refresh go back to the main looper,
                // where the first refresh was posted. A refresh that stopped tracking, or a stop or
                // destroy that came while it ran, leaves nothing to register or reschedule.
                missionHandler.post(() -> {
                    if (uploader.isShutdown() || !preferences.contains("active_config")) return;
                    startLocationUpdates();
                    missionHandler.postDelayed(missionRefresh, 60_000L);
                });
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue and preferences must exist before onStartCommand, which may read the saved
        // config right away.
        queue = new TrackingQueueDb(this);
        preferences = getSharedPreferences("tracking", MODE_PRIVATE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            uploadWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":location-upload");
            // Without reference counting, a single release undoes the lock however it was
            // acquired.
            uploadWakeLock.setReferenceCounted(false);
        }
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTracking();
            return START_NOT_STICKY;
        }
        // A sticky restart delivers a null intent, so the saved config is used instead. If nothing
        // is saved, the empty string fails to parse and the service stops.
        String payload = intent == null ? null : intent.getStringExtra(EXTRA_CONFIG);
        if (payload == null || payload.isEmpty()) payload = preferences.getString("active_config", "");
        if (!applyConfig(payload)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Foreground status comes before location registration so the service runs as a foreground
        // service while it collects fixes.
        startForeground(NOTIFICATION_ID, buildNotification());
        startLocationUpdates();
        // Removing any pending refresh first means repeated start commands don't create parallel
        // refresh chains. The first refresh comes 30 s after start.
        missionHandler.removeCallbacks(missionRefresh);
        missionHandler.postDelayed(missionRefresh, 30_000L);
        // Uploads any points left from an earlier run or a failed upload.
        flushQueue();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false only when the payload is not valid JSON. Missing keys fall back to defaults,
     * and every interval is clamped. For example, liveMovingIntervalSeconds 600 becomes 300. If
     * waybillMovingIntervalSeconds is absent, movingIntervalSeconds is read instead, so a value of
     * 5 there becomes 10.
     */
    private boolean applyConfig(String payload) {
        try {
            JSONObject config = new JSONObject(payload == null ? "" : payload);
            String previous = waybillId;
            waybillId = config.optString("waybillId", "").trim();
            driverType = config.optString("driverType", "").trim();
            plateNo = config.optString("plateNo", "").trim();
            liveMovingIntervalSeconds = clamp(config.optInt("liveMovingIntervalSeconds", 60), 10, 300);
            liveStationaryIntervalSeconds = clamp(config.optInt("liveStationaryIntervalSeconds", 300), 30, 1800);
            waybillMovingIntervalSeconds = clamp(config.optInt(
                "waybillMovingIntervalSeconds", config.optInt("movingIntervalSeconds", 30)), 10, 300);
            waybillStationaryIntervalSeconds = clamp(config.optInt(
                "waybillStationaryIntervalSeconds", config.optInt("stationaryIntervalSeconds", 120)), 30, 1800);
            maxOfflineHours = clamp(config.optInt("maxOfflineHours", 24), 1, 72);
            // A new waybill makes the next fix save at once into that waybill's queue.
            if (!previous.equals(waybillId)) lastCapturedAt = 0;
            // The whole parsed object is saved, including keys this method ignores, so a restart
            // sees the same payload.
            preferences.edit().putString("active_config", config.toString()).apply();
            return true;
        } catch (JSONException ignored) { return false; }
    }

    /**
     * Bounds are inclusive: clamp(0, 1, 72) is 1 and clamp(100, 1, 72) is 72.
     */
    private int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, getString(R.string.tracking_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("显示司机实时定位和运单轨迹记录状态");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent launch = new Intent(this, MainActivity.class);
        PendingIntent content = PendingIntent.getActivity(
            this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.tracking_notification_title))
            .setContentText(notificationText())
            .setContentIntent(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    private String notificationText() {
        String plate = plateNo.isEmpty() ? "司机定位" : plateNo;
        // Example: plate "A123" with waybill "W9" reads "A123 · 运单 W9". With no plate and no
        // waybill it shows the live text after "司机定位".
        return waybillId.isEmpty() ? plate + " · 实时定位中" : plate + " · 运单 " + waybillId;
    }

    /**
     * Safe to call again on each refresh, because removeUpdates first drops the earlier
     * registrations. GPS needs fine permission, while the network provider works with either
     * permission. If both providers are off, nothing is registered but the service keeps running.
     */
    private void startLocationUpdates() {
        if (locationManager == null) return;
        boolean fineGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        // With no location permission at all, tracking ends and the service stops.
        if (!fineGranted && !coarseGranted) {
            stopTracking();
            return;
        }
        try {
            locationManager.removeUpdates(this);
            if (fineGranted && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // The platform gives at most one fix per 10 s or 10 m here, and per 30 s or 30 m
                // for the network provider. onLocationChanged then adds its own throttle.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000, 10f, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30_000, 30f, this);
            }
        } catch (SecurityException ignored) { stopTracking(); }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        // Converts m/s to km/h (for example, 2 m/s is 7.2 km/h). A fix with no speed counts as
        // stationary.
        float speedKmh = location.hasSpeed() ? location.getSpeed() * 3.6f : 0f;
        int interval;
        if (waybillId.isEmpty()) {
            // The 3 km/h line picks the interval. Example: with a waybill set and speed 5 km/h the
            // gap is the waybill moving interval (default 30 s), so a fix 20 s after the last
            // saved one is dropped.
            interval = speedKmh >= 3f ? liveMovingIntervalSeconds : liveStationaryIntervalSeconds;
        } else {
            interval = speedKmh >= 3f ? waybillMovingIntervalSeconds : waybillStationaryIntervalSeconds;
        }
        long now = System.currentTimeMillis();
        // interval * 1000L is done in long arithmetic. A value of 0 skips the check.
        if (lastCapturedAt > 0 && now - lastCapturedAt < interval * 1000L) return;
        // Fixes worse than 500 m are dropped before lastCapturedAt changes, so the next good fix
        // is not held back by them.
        if (location.hasAccuracy() && location.getAccuracy() > 500f) return;
        lastCapturedAt = now;
        // The saved counter goes up once per accepted point, survives restarts and is shared by
        // all queues.
        long sequence = preferences.getLong("sequence", 0L) + 1L;
        preferences.edit().putLong("sequence", sequence).apply();
        try {
            JSONObject point = new JSONObject();
            // Uses the fix's own time when it has one, otherwise the time it was handled.
            long capturedAt = location.getTime() > 0 ? location.getTime() : now;
            // Gives an ISO-8601 UTC string, such as one ending in "Z".
            point.put("capturedAt", Instant.ofEpochMilli(capturedAt).toString());
            point.put("latitude", location.getLatitude());
            point.put("longitude", location.getLongitude());
            point.put("coordinateType", "WGS84");
            // 0.0 marks unknown accuracy. Bearing below is sent as an explicit JSON null instead.
            point.put("accuracyMeters", location.hasAccuracy() ? location.getAccuracy() : 0.0);
            point.put("speedKmh", speedKmh);
            point.put("direction", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            point.put("deviceId", deviceId());
            point.put("sequenceNo", sequence);
            point.put("plateNo", plateNo);
            JSONObject raw = new JSONObject();
            raw.put("provider", location.getProvider());
            raw.put("nativeAppVersion", BuildConfig.VERSION_NAME);
            point.put("raw", raw);
            // The point goes under the current waybill's or the live key, with the time in epoch
            // seconds, the same unit flushQueue uses for its cutoff.
            queue.enqueue(queueKey(), point.toString(), now / 1000L);
            flushQueue();
        } catch (JSONException ignored) {}
    }

    private String deviceId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null || androidId.isEmpty() ? "android-unknown" : "android-" + androidId;
    }

    /**
     * The waybill and queue key are captured on the calling thread. The loop stops once queueKey
     * changes, such as when applyConfig switches the waybill, so one run never sends another
     * queue's points under this waybill. Statuses 2xx remove the batch and go on. 400, 403, 409
     * and 423 remove it and stop. 401 keeps it and stops the service. Any other status, including
     * 0 on failure, keeps it for a later flush.
     */
    private void flushQueue() {
        if (!uploading.compareAndSet(false, true)) return;
        // The 60 s timeout lets the lock lapse by itself if the release in finally never runs.
        if (uploadWakeLock != null && !uploadWakeLock.isHeld()) uploadWakeLock.acquire(60_000L);
        String targetWaybill = waybillId;
        String targetQueue = queueKey();
        uploader.execute(() -> {
            try {
                while (targetQueue.equals(queueKey())) {
                    // Cutoff in epoch seconds: with 24 h it is now minus 86,400 s, which is passed
                    // to peek.
                    long cutoff = System.currentTimeMillis() / 1000L - maxOfflineHours * 3600L;
                    List<TrackingQueueDb.QueuedPoint> batch = queue.peek(targetQueue, 100, cutoff);
                    if (batch.isEmpty()) return;
                    int status = uploadBatch(targetWaybill, batch);
                    if (status >= 200 && status < 300) {
                        queue.remove(batch);
                        continue;
                    }
                    if (status == 400 || status == 403 || status == 409 || status == 423) {
                        queue.remove(batch);
                        // A 403 drops the batch and then ends tracking, while 401 below keeps the
                        // batch.
                        if (status == 403) stopSelfSafely();
                    }
                    if (status == 401) stopSelfSafely();
                    break;
                }
            } finally {
                // Runs on every exit, including the empty-queue return, so later flushes are not
                // blocked.
                uploading.set(false);
                if (uploadWakeLock != null && uploadWakeLock.isHeld()) uploadWakeLock.release();
            }
        });
    }

    /**
     * Returns the HTTP status, or 0 when anything throws (URL, I/O or JSON).
     */
    private int uploadBatch(String targetWaybill, List<TrackingQueueDb.QueuedPoint> batch) {
        HttpURLConnection connection = null;
        try {
            // The path is added straight after SERVER_URL, so that value must end with "/".
            URL url = new URL(BuildConfig.SERVER_URL + "api/mobile-location/positions");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ShanhaiWanchengAndroid/" + BuildConfig.VERSION_NAME);
            // Sends the WebView's cookies for the server, so the upload carries the same login as
            // the page.
            String cookie = CookieManager.getInstance().getCookie(BuildConfig.SERVER_URL);
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            JSONArray points = new JSONArray();
            // Each stored string is parsed again so points go out as JSON objects, not quoted
            // strings.
            for (TrackingQueueDb.QueuedPoint item : batch) points.put(new JSONObject(item.json));
            JSONObject request = new JSONObject();
            request.put("waybillId", targetWaybill);
            request.put("points", points);
            request.put("deviceStatus", deviceStatus());
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // With a fixed length the body is sent with a Content-Length header instead of being
            // buffered.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // The body is read to drain the response, using the error stream for 4xx/5xx, and then
            // thrown away.
            readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return status;
        } catch (Exception ignored) { return 0; }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * On 401 or 403 tracking stops, and any other non-2xx keeps the current state. On 2xx the
     * server's waybillId always replaces the local one, and a missing value switches to live
     * tracking. Identity and interval fields fall back to current values when absent, and
     * intervals are clamped as in applyConfig. The result is then saved and shown.
     */
    private void refreshSessionState() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BuildConfig.SERVER_URL + "api/mobile-location/session");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            String cookie = CookieManager.getInstance().getCookie(BuildConfig.SERVER_URL);
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) {
                stopSelfSafely();
                return;
            }
            if (status < 200 || status >= 300) return;
            JSONObject body = new JSONObject(readBody(connection.getInputStream()));
            JSONObject identity = body.optJSONObject("identity");
            JSONObject tracking = body.optJSONObject("tracking");
            String nextWaybillId = body.optString("waybillId", "").trim();
            // Same reset as in applyConfig, so the first fix for a new waybill is saved at once.
            if (!waybillId.equals(nextWaybillId)) lastCapturedAt = 0;
            waybillId = nextWaybillId;
            if (identity != null) {
                plateNo = identity.optString("plateNo", plateNo);
                driverType = identity.optString("driverType", driverType);
            }
            if (tracking != null) {
                liveMovingIntervalSeconds = clamp(tracking.optInt("liveMovingIntervalSeconds", liveMovingIntervalSeconds), 10, 300);
                liveStationaryIntervalSeconds = clamp(tracking.optInt("liveStationaryIntervalSeconds", liveStationaryIntervalSeconds), 30, 1800);
                waybillMovingIntervalSeconds = clamp(tracking.optInt("waybillMovingIntervalSeconds", waybillMovingIntervalSeconds), 10, 300);
                waybillStationaryIntervalSeconds = clamp(tracking.optInt("waybillStationaryIntervalSeconds", waybillStationaryIntervalSeconds), 30, 1800);
                maxOfflineHours = clamp(tracking.optInt("maxOfflineHours", maxOfflineHours), 1, 72);
            }
            JSONObject nextConfig = new JSONObject();
            nextConfig.put("waybillId", waybillId);
            nextConfig.put("plateNo", plateNo);
            nextConfig.put("driverType", driverType);
            nextConfig.put("liveMovingIntervalSeconds", liveMovingIntervalSeconds);
            nextConfig.put("liveStationaryIntervalSeconds", liveStationaryIntervalSeconds);
            nextConfig.put("waybillMovingIntervalSeconds", waybillMovingIntervalSeconds);
            nextConfig.put("waybillStationaryIntervalSeconds", waybillStationaryIntervalSeconds);
            nextConfig.put("maxOfflineHours", maxOfflineHours);
            // Saving the merged values lets a sticky restart continue with the server's settings.
            preferences.edit().putString("active_config", nextConfig.toString()).apply();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Using the same id updates the foreground notification text in place.
            if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification());
        } catch (Exception ignored) {}
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Lines are joined with no separators. A null stream gives "", and a read error returns
     * whatever was read so far.
     */
    private String readBody(InputStream input) {
        if (input == null) return "";
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
        } catch (Exception ignored) {}
        return body.toString();
    }

    /**
     * Points with no waybill go under "__live__". Otherwise the waybill id itself is the queue
     * key.
     */
    private String queueKey() { return waybillId.isEmpty() ? "__live__" : waybillId; }

    /**
     * Sent with every batch, so each upload reports current permissions and settings.
     */
    private JSONObject deviceStatus() throws JSONException {
        JSONObject status = new JSONObject();
        status.put("deviceId", deviceId());
        status.put("appVersion", BuildConfig.VERSION_NAME);
        status.put("driverType", driverType);
        status.put("readiness", readiness(this));
        return status;
    }

    /**
     * The location readiness that uploads report and the page reads through NativeBridge.
     */
    static JSONObject readiness(Context context) throws JSONException {
        JSONObject readiness = new JSONObject();
        boolean preciseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        // Before Android 10 there is no separate background permission, so it counts as granted.
        // Notification permission is handled the same way before Android 13.
        boolean backgroundLocation = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean notificationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean locationEnabled = locationManager != null && locationManager.isLocationEnabled();
        PowerManager power = (PowerManager) context.getSystemService(POWER_SERVICE);
        boolean batteryIgnored = power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
        readiness.put("locationServicesEnabled", locationEnabled);
        readiness.put("preciseLocationGranted", preciseLocation);
        readiness.put("backgroundLocationGranted", backgroundLocation);
        readiness.put("batteryOptimizationIgnored", batteryIgnored);
        readiness.put("notificationPermissionGranted", notificationPermission);
        return readiness;
    }

    /**
     * Can be called from the uploader thread. Clearing "active_config" stops missionRefresh from
     * registering providers or rescheduling, and location updates are removed in onDestroy.
     */
    private void stopSelfSafely() { preferences.edit().remove("active_config").apply(); missionHandler.removeCallbacks(missionRefresh); waybillId = ""; stopSelf(); }

    /**
     * Clearing "active_config" also keeps a refresh that is still running from re-registering
     * providers after this stop.
     */
    private void stopTracking() {
        missionHandler.removeCallbacks(missionRefresh);
        waybillId = "";
        if (locationManager != null) {
            try { locationManager.removeUpdates(this); } catch (SecurityException ignored) {}
        }
        preferences.edit().remove("active_config").apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    /**
     * shutdownNow drops queued uploads and refreshes and interrupts a running one. The isShutdown
     * check in missionRefresh relies on this.
     */
    @Override public void onDestroy() {
        missionHandler.removeCallbacks(missionRefresh);
        if (locationManager != null) {
            try { locationManager.removeUpdates(this); } catch (SecurityException ignored) {}
        }
        uploader.shutdownNow();
        // A flush task dropped before it starts never reaches its finally, so the lock is released
        // here as well.
        if (uploadWakeLock != null && uploadWakeLock.isHeld()) uploadWakeLock.release();
        if (queue != null) queue.close();
        super.onDestroy();
    }
}
