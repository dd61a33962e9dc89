package com.garmelio.truck

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Foreground service that records GPS the whole time a route is active, with the screen on or off
 * and the app backgrounded. The OS re-creates it (START_STICKY) if it ever kills the process.
 */
class TrackerService : Service() {

    companion object {
        const val ACTION_FLUSH = "com.garmelio.truck.FLUSH"
        const val ACTION_STOP = "com.garmelio.truck.STOP"
        const val CHANNEL = "tracking"
        const val NOTIF_ID = 1
        /** Reading rate from the GPS itself. We want every one. */
        const val FIX_INTERVAL_MS = 1000L
        /** Spacing between fixes queued for the server. */
        const val POSITION_EVERY_MS = 10_000L
        /** No distance filter: fixes are delivered even at a standstill. */
        const val MIN_DISTANCE_M = 0f
        /** How often queued fixes are sent to the server. Latency, not loss. */
        const val FLUSH_MS = 10_000L
        /** Most points handed to a single upload. */
        const val BATCH = 200
        /** Keep-alive ping interval when the phone has had nothing to send. */
        const val PING_MS = 20_000L
    }

    private lateinit var store: Store
    private lateinit var fused: FusedLocationProviderClient
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var flushing = false
    private var lastSentFixAt = 0L
    @Volatile private var lastPingAt = 0L
    /** Local devices read straight from the phone. Started with tracking, stopped with it. */
    private var sensors: SensorWatcher? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            for (loc in result.locations) {
                // Only roughly one fix every 10 seconds is queued for the server.
                if (loc.time - lastSentFixAt >= 9_500) {
                    lastSentFixAt = loc.time
                    val p = JSONObject()
                        .put("lat", loc.latitude)
                        .put("lng", loc.longitude)
                        .put("at", Instant.ofEpochMilli(loc.time).toString())
                    if (loc.hasSpeed()) p.put("speed", loc.speed.toDouble() * 3.6) // m/s -> km/h
                    store.enqueue(p)
                }

                // The local device readings ride on the fixes the GPS is already delivering, so
                // they arrive anchored to a real position at close to 1 Hz.
                sensors?.let { s ->
                    s.lastLat = loc.latitude
                    s.lastLng = loc.longitude
                    // The fix carries the heading, so it is passed on straight from here.
                    if (loc.hasSpeed()) s.onSpeed(loc.speed * 3.6f, if (loc.hasBearing()) loc.bearing else Float.NaN)
                    s.lastFixAt = System.currentTimeMillis()
                    s.onFix()
                }

                // Only a real GPS fix counts as fresh.
                store.lastFixAt = System.currentTimeMillis()
            }
            // With one fix queued every 10 s, reaching BATCH takes about 2000 s of unsent fixes.
            // An early flush therefore happens only after uploads have been failing.
            if (store.queued() >= BATCH) flush()
        }
    }

    private val ticker = object : Runnable {
        override fun run() {
            flush()
            updateNotification()
            // The ticker reschedules itself until onDestroy removes it.
            handler.postDelayed(this, FLUSH_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, which falls through to a normal start.
        when (intent?.action) {
            // A flush request does not start foreground mode or location updates.
            ACTION_FLUSH -> { flush(); return START_STICKY }
            // running is cleared before stopping, and START_NOT_STICKY keeps the system from
            // re-creating the service.
            ACTION_STOP -> { store.running = false; stopSelf(); return START_NOT_STICKY }
        }

        if (!store.configured) { stopSelf(); return START_NOT_STICKY }
        store.running = true
        startAsForeground()

        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, FIX_INTERVAL_MS)
            .setMinUpdateDistanceMeters(MIN_DISTANCE_M)
            .setMinUpdateIntervalMillis(FIX_INTERVAL_MS)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            // Callbacks run on the main looper, as does the ticker, so lastSentFixAt and the
            // flush() guard are only touched from that thread.
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Permission revoked from system settings mid-route. Stop cleanly rather than crash.
            store.lastError = "Location permission missing"
            stopSelf(); return START_NOT_STICKY
        }

        // Repeated start commands reuse one SensorWatcher.
        if (sensors == null) { sensors = SensorWatcher(this, store).also { it.start() } }

        // Removing the ticker first keeps repeated start commands from stacking several ticker
        // loops.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, FLUSH_MS)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // A worker thread already started may still finish after these are stopped.
        handler.removeCallbacks(ticker)
        fused.removeLocationUpdates(callback)
        sensors?.stop()
        sensors = null
        super.onDestroy()
    }

    private fun flushActions() {
        // Sessions first. On failure these simply wait on disk for the next cycle.
        val sessions = store.peekSessions()
        // A session failure does not stop the actions from being sent below.
        if (sessions.isNotEmpty()) try {
            val acked = Api(store.url, store.token).sendSessions(sessions)
            store.dropSessions(acked)
        } catch (e: Exception) { store.lastError = e.message ?: "network" }

        val actions = store.peekActions(50)
        if (actions.isEmpty()) return
        try {
            val api = Api(store.url, store.token)
            val acked = api.sendActions(actions)
            store.dropActions(acked)
            // Contact and a cleared error are recorded only when actions succeed, not sessions.
            store.lastContactAt = System.currentTimeMillis()
            store.lastError = ""
        } catch (e: Exception) {
            // Nothing was dropped, so everything stays queued on disk.
            store.lastError = e.message ?: "network"
        }
    }

    private fun flush() {
        // flush() is only called on the main thread. The guard is set before a worker starts and
        // cleared in that worker's finally, so only one upload runs at a time.
        if (flushing) return

        // Actions and sessions first and on their own, ahead of any GPS fixes in the buffer.
        if ((store.queuedActions() > 0 || store.peekSessions().isNotEmpty()) && !flushing) {
            flushing = true
            thread {
                try { flushActions() } finally { flushing = false }
            }
            return
        }

        // No points waiting but device events are: send those on their own.
        if (store.peek(1).isEmpty() && store.queuedEvents() > 0) {
            flushing = true
            thread {
                try {
                    try {
                        val events = store.peekEvents(100)
                        Api(store.url, store.token).sendEvents(events)
                        store.dropEvents(events)
                        store.lastError = ""
                    } catch (e: Exception) { store.lastError = e.message ?: "network" }
                } finally { flushing = false }
            }
            return
        }

        val batch = store.peek(BATCH)
        if (batch.isNotEmpty()) {
            flushing = true
            thread {
                try {
                    val api = Api(store.url, store.token)
                    api.sendPoints(batch)
                    // Points are dropped as soon as sendPoints returns, before the events are
                    // sent.
                    store.drop(batch)
                    store.sentTotal += batch.size
                    store.lastSentAt = System.currentTimeMillis()
                    store.lastContactAt = store.lastSentAt
                    // Device events ride along on the same connection.
                    val ev = store.peekEvents(100)
                    if (ev.isNotEmpty()) { api.sendEvents(ev); store.dropEvents(ev) }
                    store.lastError = ""
                } catch (e: Exception) {
                    store.lastError = e.message ?: "network" // stays queued for the next cycle
                } finally {
                    flushing = false
                }
            }
            return
        }

        // Empty queue → at most one keep-alive ping every PING_MS.
        val now = System.currentTimeMillis()
        // The ticker runs every 10 s, so with PING_MS at 20 s a ping goes out at most every other
        // tick.
        if (now - lastPingAt < PING_MS) return
        if (flushing) return
        flushing = true
        thread {
            try {
                if (Api(store.url, store.token).ping()) {
                    // Contact is recorded only when ping() returns true.
                    store.lastContactAt = now
                    store.lastError = ""
                }
            } catch (e: Exception) {
                store.lastError = e.message ?: "network"
            } finally {
                // This is set even when the ping fails, so a failing server is retried no sooner
                // than PING_MS later.
                lastPingAt = now
                flushing = false
            }
        }
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL,
            getString(R.string.notif_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        nm?.createNotificationChannel(ch)
    }

    private fun notification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val last = if (store.lastSentAt > 0)
            // Shows "—" until the first successful point upload.
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(store.lastSentAt)) else "—"
        val text = if (store.lastError.isEmpty())
            getString(R.string.notif_text, last, store.queued())
        else
            getString(R.string.notif_text_error, store.lastError, store.queued())

        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_truck)
            .setContentTitle("${store.laundry.ifEmpty { getString(R.string.app_name) }} · ${store.vehicle}")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    private fun startAsForeground() {
        val n = notification()
        // Declare the location type so the service may keep using location while the app
        // isn't in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else
            startForeground(NOTIF_ID, n)
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notification())
    }
}
