/*
 * Runs TrackerService under Robolectric and checks what it queues in Store and uploads. Each test
 * builds the service with a real start command. It then feeds fused location fixes through the
 * service's private callback field, linear-acceleration events through the shadow sensor manager,
 * and main-looper time through idleFor. Uploads go over HTTP to a FleetServer on loopback, so
 * checks on what the server received wait with waitFor instead of idling once. The test and the
 * service share Store through the application context, so a test can seed the queues and then read
 * what the service queued or dropped.
 */
package com.garmelio.truck

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import stubs.FleetServer

/** TrackerService as the app starts it, and the SensorWatcher that the service runs. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own server on a fresh port,
     * stopped in stop().
     */
    private val server = FleetServer().start()
    private val store = Store(app)
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * configure adds this sensor to the sensor manager before any test starts the service, so the
     * manager already lists it when the service is created.
     */
    private val linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    private lateinit var service: TrackerService

    @Before
    fun configure() {
        // A fixed wall clock gives every test the same starting time for fix times and upload
        // times.
        SystemClock.setCurrentTimeMillis(1_797_400_000_000L)
        shadowOf(sensors).addSensor(linear)
        store.url = server.url
        store.token = ConnectTest.TRACKER
    }

    @After
    fun stop() = server.stop()

    private fun start(intent: Intent = Intent(app, TrackerService::class.java)) {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1, as for a first start.
        service = Robolectric.buildService(TrackerService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Hands the service a fix a second, as the fused location client would. */
    private fun drive(seconds: Int, kmh: Float) = repeat(seconds) {
        // The looper moves one second before each fix, so fix times step by 1000 ms and delayed
        // main-thread work comes due. Location speed is in m/s, so 36 km/h is set as 10 m/s, and
        // the points reach the server as 36.0 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val location = Location("fused").apply {
            latitude = 52.37; longitude = 4.89; time = ShadowSystem.currentTimeMillis(); speed = kmh / 3.6f
        }
        // The service's own location callback is read by reflection, because no fused location
        // client runs here to deliver fixes.
        val callback = TrackerService::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (callback.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
    }

    /** Accelerometer samples in g, along the phone's x axis. */
    private fun shake(vararg g: Float) = g.forEach {
        // Values are scaled from g to m/s², so 3.5 g is sent as about 34.32 on x, with y and z at
        // zero.
        val event = SensorEventBuilder.newBuilder().setSensor(linear).setTimestamp(SystemClock.elapsedRealtimeNanos())
            .setValues(floatArrayOf(it * 9.80665f, 0f, 0f)).build()
        shadowOf(sensors).sendSensorEventToListeners(event)
    }

    /**
     * Moves virtual time on by one flush period, so any main-thread work due within it runs;
     * waitFor loops call it on every poll.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TrackerService.FLUSH_MS))

    /**
     * Reads the text of the notification the service posted under NOTIF_ID, which carries the
     * upload status.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(TrackerService.NOTIF_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Kinds of up to 100 queued events, oldest first, as the drop test expects.
     */
    private fun events() = store.peekEvents(100).map { it.getString("kind") }

    @Test
    fun fixesFromTheServiceTheAppStartsReachTheServerAsPoints() {
        // Permissions are granted first, so the activity's setup starts the service; that same
        // intent is then taken and used to build it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        start(shadowOf(app).nextStartedService)
        assertTrue(store.running)
        drive(11, 36f)
        // Waits for the exact text shown after a successful upload: the upload time as HH:mm and
        // an empty queue.
        waitFor { tick(); notificationText() == "Last upload ${SimpleDateFormat("HH:mm").format(Date(store.lastSentAt))} · 0 queued" }
        assertEquals(listOf(36.0, 36.0), server.received("points").map { it.getDouble("speed") })
        // The power state at start is reported as power_off, as the power test also shows.
        assertTrue(server.received("events").any { it.getString("kind") == "power_off" })
    }

    @Test
    fun refusedLocationIsAToastAndStartsNoService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The permission request the activity made during setup; answering it with every result
        // denied replays a refusal.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(activity.getString(R.string.location_needed), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun aFailingServerLeavesThePointsQueuedWithTheErrorInTheNotification() {
        start()
        // Stopping the server before any fix makes every upload fail.
        server.stop()
        drive(11, 36f)
        waitFor { tick(); notificationText().startsWith("Error") }
        // Both points from the eleven seconds of fixes stay queued, and the notification shows the
        // error Store recorded.
        assertEquals("Error: ${store.lastError} · 2 queued", notificationText())
    }

    @Test
    fun actionsAndSessionsGoFirstAndOnlyTheAckedOnesAreDropped() {
        start()
        // One fix queues a point first, so the test can see points held back while actions and
        // sessions are sent.
        drive(1, 36f)
        store.enqueueAction(JSONObject().put("client_id", "a1").put("kind", "stop_done"))
        store.enqueueAction(JSONObject().put("kind", "change"))
        store.enqueueSession("sign_in", 11)
        tick()
        waitFor { store.peekSessions().isEmpty() && store.queuedActions() == 1 }
        assertEquals(listOf("stop_done", "change"), server.received("actions").map { it.getString("kind") })
        assertEquals(1, server.received("sessions").size)
        // The server acks only rows with a client_id, so the "change" action was sent but stays
        // queued, while the acked stop_done is dropped.
        assertEquals("change", store.peekActions(10)[0].getString("kind"))
        // No points were sent in this round, so the single point from the fix is the one item
        // still queued.
        assertTrue(server.received("points").isEmpty())
        assertEquals(1, store.queued())
    }

    @Test
    fun anUploadDropsOnlyWhatItSentWhenAFullQueueGrowsMeanwhile() {
        // Fills the point queue to its limit, then adds one more after peeking. The head
        // afterwards must be exactly n = BATCH, the first unsent point, so drop must remove only
        // the peeked rows, not a count from the head.
        repeat(Store.MAX_QUEUE) { store.enqueue(JSONObject().put("n", it)) }
        val points = store.peek(TrackerService.BATCH)
        store.enqueue(JSONObject().put("n", Store.MAX_QUEUE))
        store.drop(points)
        assertEquals(TrackerService.BATCH, store.peek(1)[0].getInt("n"))
        // The same check for events with a batch of 100: after dropping the peeked 0..99, the head
        // must be n = 100.
        repeat(Store.MAX_EVENTS) { store.enqueueEvent(JSONObject().put("n", it)) }
        val events = store.peekEvents(100)
        store.enqueueEvent(JSONObject().put("n", Store.MAX_EVENTS))
        store.dropEvents(events)
        assertEquals(100, store.peekEvents(1)[0].getInt("n"))
    }

    @Test
    fun stopClearsRunning() {
        start()
        // A second start command with ACTION_STOP and start id 2 must clear running and make the
        // service stop itself.
        service.onStartCommand(Intent(app, TrackerService::class.java).setAction(TrackerService.ACTION_STOP), 0, 2)
        assertFalse(store.running)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aHarshBrakeIsQueuedWithItsTraceAndUploaded() {
        start()
        // Five fixes at 50 km/h, then one at 45, make speed_before 50; the 0.4 g samples on x
        // follow that slowdown.
        drive(5, 50f)
        drive(1, 45f)
        shake(0.4f, 0.4f, 0.4f, 0.4f, 0.4f)
        // The brake is not queued at once; it appears only after the further fixes below.
        assertFalse(events().contains("harsh_brake"))
        drive(10, 45f)
        val brake = store.peekEvents(100).first { it.getString("kind") == "harsh_brake" }
        assertEquals(50.0, brake.getDouble("speed_before"), 0.01)
        assertTrue(brake.getString("trace"), brake.getString("trace").startsWith("-5.0,50.0,;"))
        // Then the queued brake must reach the server through the normal event upload.
        waitFor { tick(); server.received("events").any { it.getString("kind") == "harsh_brake" } }
    }

    @Test
    fun anImpactFollowedByAStandstillBecomesAPossibleAccident() {
        start()
        drive(5, 50f)
        // A 3.5 g peak between 2 g samples, taken while moving at 50 km/h.
        shake(2f, 3.5f, 2f)
        // Fifty-nine seconds at a standstill leave nothing pending, but two more do, so the
        // standstill that turns a peak into a pending accident lies between 59 and 61 fixes.
        drive(59, 0f)
        assertEquals(0L, store.pendingAccidentAt)
        drive(2, 0f)
        assertNotEquals(0L, store.pendingAccidentAt)
        // Ten more seconds turn the pending accident into a queued possible_accident: its value is
        // the 3.5 g peak, and its window holds that sample as 3.50,0.00,0.00 in g.
        drive(10, 0f)
        val accident = store.peekEvents(100).first { it.getString("kind") == "possible_accident" }
        assertEquals(3.5, accident.getDouble("value"), 0.01)
        assertTrue(accident.getString("window").contains("3.50,0.00,0.00"))
    }

    @Test
    fun anImpactWhereTheVehicleDrivesOnIsAnImpact() {
        start()
        drive(5, 50f)
        shake(2f, 3.5f, 2f)
        // After the same shake, driving on at 50 km/h for 16 s leaves a plain impact and clears
        // the pending time.
        drive(16, 50f)
        assertTrue(events().contains("impact"))
        assertFalse(events().contains("possible_accident"))
        assertEquals(0L, store.pendingAccidentAt)
    }

    @Test
    fun aPowerChangeGivesOneEventAndARepeatNone() {
        start()
        // The same broadcast twice: after the power_off from start, only one power_on may follow,
        // so a repeat of the current state adds no event.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // Idling delivers the queued broadcasts to the service's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("power_off", "power_on"), events())
    }
}
