/*
 * Robolectric tests of TrackingService against a TrackingServerStub whose session is kept in a
 * JSON file in a temporary folder. Each test signs in by writing that file and setting the session
 * cookie, grants location and notification permissions, and starts the service through
 * MainActivity.requestTrackingStart so the real start intent is used. Fixes are fed through the
 * shadow LocationManager, and the Robolectric clock is advanced to cross capture intervals. await
 * polls while idling the main looper because uploads run on another thread. The tests read the
 * stub's received points, TrackingQueueDb, the tracking preferences and the service shadow.
 */
package com.cyretra.shanhaiwancheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import trackingserver.TrackingServerStub;

// Instrumenting the app's classes gives them Robolectric's clock (ShadowSystemClock), so the
// throttle is tested without waiting.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyretra.shanhaiwancheng")
public class TrackingServiceTest {
    /**
     * A 30 s moving interval and a 60 s stationary interval; capturesFixesByIntervalAndAccuracy
     * steps across both.
     */
    private static final String CONFIG = "{\"waybillId\":\"WB-1\",\"plateNo\":\"沪A12345\",\"driverType\":\"owner\","
        + "\"waybillMovingIntervalSeconds\":30,\"waybillStationaryIntervalSeconds\":60}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private Path state;
    private TrackingServerStub server;
    private MainActivity activity;
    private ServiceController<TrackingService> controller;
    private LocationManager locations;
    private SharedPreferences preferences;
    /**
     * Raised by 0.01 degrees, about 1.1 km, for each fix, so no two fixes share a position.
     */
    private double latitude = 31.20;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // State file that the stub is built on; serverSession rewrites it.
        state = folder.newFile("session.json").toPath();
        // The session matches the cookie set below and CONFIG's waybill and plate, so uploads
        // start out accepted.
        serverSession("driver-1", "WB-1", "沪A12345", 30);
        // The stub is given the server URL's port and the state file.
        server = new TrackingServerStub(Uri.parse(BuildConfig.SERVER_URL).getPort(), state);
        // The page's login leaves the session cookie in the WebView's jar.
        CookieManager.getInstance().setCookie(BuildConfig.SERVER_URL, "session=driver-1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service's preference file; the tests read sequence and active_config from it.
        preferences = app.getSharedPreferences("tracking", Application.MODE_PRIVATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void shutDown() {
        // controller is null when a test never started the service.
        if (controller != null) controller.destroy();
        server.stop();
    }

    /**
     * Tests call this again mid-run to change what the server answers next: session id, waybill,
     * plate and moving interval.
     */
    private void serverSession(String session, String waybillId, String plateNo, int waybillMoving) throws Exception {
        JSONObject body = new JSONObject()
            .put("session", session)
            .put("waybillId", waybillId)
            .put("identity", new JSONObject().put("plateNo", plateNo).put("driverType", "owner"))
            .put("tracking", new JSONObject()
                .put("waybillMovingIntervalSeconds", waybillMoving)
                .put("waybillStationaryIntervalSeconds", 60)
                .put("maxOfflineHours", 24));
        Files.write(state, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the service with the intent that MainActivity sends when the page starts tracking. */
    private TrackingService start(String config) {
        activity.requestTrackingStart(config);
        // Permissions were granted in signIn, so requestTrackingStart sends the start intent at
        // once, and the next started service is that intent.
        controller = Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService());
        TrackingService service = controller.create().startCommand(0, 1).get();
        // A fix that comes while the start's flush is in flight waits for the next flush, so the
        // tests let it end (the upload wake lock is held just as long).
        awaitFlushed();
        return service;
    }

    private void awaitFlushed() {
        // A flush is taken as finished once the latest wake lock is no longer held.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A new fix from the GPS provider, each some way from the last; speed in m/s. */
    private void fix(float speed, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude += 0.01);
        location.setLongitude(121.47);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        // Wall time and elapsed time both come from Robolectric's clock, so the service's throttle
        // sees every advance.
        location.setTime(ShadowSystemClock.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the registered listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long sequence() {
        // The service's sequence counter counts accepted fixes, and the tests use it to see which
        // fixes were kept.
        return preferences.getLong("sequence", 0);
    }

    private List<TrackingQueueDb.QueuedPoint> queued(String waybillId) {
        try (TrackingQueueDb queue = new TrackingQueueDb(app)) {
            // A cutoff of 0 drops nothing, so this reads up to 200 queued points of the waybill.
            return queue.peek(waybillId, 200, 0);
        }
    }

    /** Waits, boundedly, for the upload thread while the main looper runs what it posts. */
    private void await(BooleanSupplier condition) {
        // At most 500 rounds of 10 ms, about five seconds. The condition is then asserted once
        // more, so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void capturesFixesByIntervalAndAccuracy() throws Exception {
        // Timeline from the first kept fix: at 20 s a stationary fix is dropped, and at 61 s one
        // with 900 m accuracy is dropped. At 72 s one is kept as the second, past the 60 s
        // stationary interval. 31 s later, a fix at 5 m/s falls under the 30 s moving interval and
        // becomes the third.
        start(CONFIG);
        fix(0f, 10f);
        assertEquals(1, sequence());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        fix(0f, 10f);
        assertEquals("stationary within 60 s", 1, sequence());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        fix(0f, 900f);
        assertEquals("inaccurate", 1, sequence());
        // The dropped fix did not use up the interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        fix(0f, 10f);
        assertEquals(2, sequence());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        fix(5f, 10f);
        assertEquals("moving after 30 s", 3, sequence());

        await(() -> server.points().size() == 3);
        JSONObject last = server.points().get(2);
        assertEquals(3, last.getLong("sequenceNo"));
        // 5 m/s times 3.6 gives 18 km/h.
        assertEquals(18.0, last.getDouble("speedKmh"), 0.01);
        assertEquals("沪A12345", last.getString("plateNo"));
    }

    @Test
    public void uploadWithCookieEmptiesQueue() throws Exception {
        start(CONFIG);
        fix(0f, 10f);
        // The point must be received by the server and also removed from the local queue.
        await(() -> server.points().size() == 1 && queued("WB-1").isEmpty());
    }

    @Test
    public void droppedStatusDropsBatchAndKeepsTracking() throws Exception {
        // The server's session names another waybill, so WB-1 points are expected to be dropped
        // from the queue without the service stopping.
        serverSession("driver-1", "WB-OTHER", "沪A12345", 30);
        TrackingService service = start(CONFIG);
        fix(0f, 10f);
        await(() -> queued("WB-1").isEmpty());
        assertTrue(server.points().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unauthorisedUploadKeepsBatchAndStops() throws Exception {
        // The cookie's session no longer matches driver-1 in the state file, so the server refuses
        // the upload.
        CookieManager.getInstance().setCookie(BuildConfig.SERVER_URL, "session=expired");
        TrackingService service = start(CONFIG);
        fix(0f, 10f);
        await(() -> shadowOf(service).isStoppedBySelf());
        // The refused batch stays queued for later, and the stored config is cleared.
        assertEquals(1, queued("WB-1").size());
        assertFalse(preferences.contains("active_config"));
    }

    @Test
    public void pointsOlderThanMaxOfflineHoursAreNotSent() throws Exception {
        try (TrackingQueueDb queue = new TrackingQueueDb(app)) {
            // Enqueued 25 hours before now in seconds, one hour past the maxOfflineHours of 24 in
            // the server session.
            queue.enqueue("WB-1", "{\"sequenceNo\":99}", ShadowSystemClock.currentTimeMillis() / 1000L - 25 * 3600L);
        }
        start(CONFIG);
        fix(0f, 10f);
        await(() -> server.points().size() == 1 && queued("WB-1").isEmpty());
        // Only the fresh point, sequence 1, arrives; the old point with sequence 99 is dropped.
        assertEquals(1, server.points().get(0).getLong("sequenceNo"));
    }

    @Test
    public void sessionRefreshAppliesServerState() throws Exception {
        start(CONFIG);
        // The server now has a new waybill, plate and a 45 s moving interval. Idling 30 s of
        // looper time lets the scheduled refresh run.
        serverSession("driver-1", "WB-2", "沪B54321", 45);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification text is the test's sign that the refresh has been applied.
        await(() -> shadowOf(shadowOf(notifications).getNotification(3018)).getContentText().toString()
            .equals("沪B54321 · 运单 WB-2"));
        JSONObject stored = new JSONObject(preferences.getString("active_config", ""));
        assertEquals("WB-2", stored.getString("waybillId"));
        assertEquals(45, stored.getInt("waybillMovingIntervalSeconds"));
        // The next fix is queued and accepted under the new waybill.
        fix(0f, 10f);
        await(() -> server.points().size() == 1);
    }

    @Test
    public void sessionRefreshUnauthorisedStops() throws Exception {
        TrackingService service = start(CONFIG);
        // The new session id differs from the cookie's, so the refresh is refused.
        serverSession("driver-2", "WB-1", "沪A12345", 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(preferences.contains("active_config"));
    }

    @Test
    public void stopDuringSessionRefreshLeavesNothingBehind() throws Exception {
        start(CONFIG);
        Looper main = Looper.getMainLooper();
        shadowOf(main).idleFor(Duration.ofSeconds(30));
        // The service is destroyed after the refresh has posted its follow-up, before that runs.
        for (int i = 0; i < 500 && shadowOf(main).isIdle(); i++) Thread.sleep(10);
        assertFalse(shadowOf(main).isIdle());
        controller.destroy();
        shadowOf(main).idleFor(Duration.ofSeconds(60));
        // Once the late follow-up has run, no location listener may be left registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stickyRestartResumesStoredConfigOrStops() {
        start(CONFIG);
        controller.destroy();

        // Building without an intent and passing null to onStartCommand is how a sticky restart
        // reaches the service.
        controller = Robolectric.buildService(TrackingService.class).create();
        TrackingService resumed = controller.get();
        // With active_config still stored, the service resumes that config and stays sticky.
        assertEquals(Service.START_STICKY, resumed.onStartCommand(null, 0, 2));
        String text = shadowOf(shadowOf(resumed).getLastForegroundNotification()).getContentText().toString();
        assertTrue(text, text.contains("WB-1"));
        controller.destroy();

        // commit writes synchronously, so the next start sees no stored config.
        preferences.edit().remove("active_config").commit();
        controller = Robolectric.buildService(TrackingService.class).create();
        TrackingService empty = controller.get();
        // With nothing stored, the service stops itself and asks not to be restarted.
        assertEquals(Service.START_NOT_STICKY, empty.onStartCommand(null, 0, 3));
        assertTrue(shadowOf(empty).isStoppedBySelf());
    }

    @Test
    public void stopFromPageEndsTracking() {
        TrackingService service = start(CONFIG);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        activity.stopTrackingService("logout");
        Intent stop = shadowOf(app).getNextStartedService();
        // The stop intent goes to the running instance, as the system would deliver it.
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(preferences.contains("active_config"));
    }

    @Test
    public void queueClampsLimitDropsOldPointsAndRemovesBatches() {
        try (TrackingQueueDb queue = new TrackingQueueDb(app)) {
            // WB-1 gets 205 points with timestamps 1000 to 1204, and WB-2 gets one point at
            // timestamp 10.
            for (int i = 0; i < 205; i++) queue.enqueue("WB-1", "{\"n\":" + i + "}", 1000 + i);
            queue.enqueue("WB-2", "{}", 10);
            // A limit of 0 is raised to 1, and a limit of 500 is lowered to 200.
            assertEquals(1, queue.peek("WB-1", 0, 0).size());
            assertEquals(200, queue.peek("WB-1", 500, 0).size());

            // The cutoff deletes old points of every waybill; what is left comes in capture order.
            List<TrackingQueueDb.QueuedPoint> batch = queue.peek("WB-1", 200, 1100);
            // A cutoff of 1100 deletes timestamps 1000 to 1099 (n 0 to 99) and WB-2's point at 10,
            // leaving 205 − 100 = 105.
            assertEquals(105, batch.size());
            assertEquals("{\"n\":100}", batch.get(0).json);
            assertTrue(queue.peek("WB-2", 200, 0).isEmpty());

            // An id that is already gone does not hold back the rest.
            queue.remove(Arrays.asList(batch.get(0), new TrackingQueueDb.QueuedPoint(-1, "WB-1", "{}")));
            assertEquals(104, queue.peek("WB-1", 200, 0).size());
            // Removing the whole batch, whose first point is already gone, empties WB-1.
            queue.remove(batch);
            assertTrue(queue.peek("WB-1", 200, 0).isEmpty());
        }
    }
}
