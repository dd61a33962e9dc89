/*
 * Turns accelerometer samples and GPS speed reports into driving events (impacts, possible
 * accidents, harsh braking and acceleration, and power plug changes) and passes them to the store
 * as JSON. onSensorChanged fills a 50-sample ring and a 5-sample motion window. onSpeed keeps a 90
 * s speed history that sets speedNow and speedBefore. onFix resolves a pending impact by watching
 * whether speed stays near zero. Every event except power changes is held until 10 s after its
 * time, so a speed trace covering that span can be attached.
 */
package com.garmelio.truck

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import java.time.Instant
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import org.json.JSONObject

class SensorWatcher(private val context: Context, private val store: Store) : SensorEventListener {
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * start() clears this when no linear-acceleration sensor exists, and onSensorChanged then
     * subtracts its own gravity estimate from the raw readings.
     */
    private var usingLinear = true
    private val gravity = FloatArray(3)

    // accelerometer motion window
    private val winMag = FloatArray(WINDOW_N)
    private var winFill = 0
    private var winAngle = 0f

    /**
     * This class only reads these three. A fix older than FIX_MAX_AGE_MS turns off brake and
     * acceleration detection.
     */
    @Volatile var lastFixAt = 0L
    @Volatile var lastLat: Double? = null
    @Volatile var lastLng: Double? = null
    private var lastEventAt = 0L

    // --- trace: GPS speed history → compact speed-over-time strips.
    //     Event traces are withheld until t0+TRACE_AFTER_MS so they cover
    //     TRACE_BEFORE_MS before the event and TRACE_AFTER_MS after ---
    @Volatile var speedNow = -1f
    @Volatile var speedBefore = -1f   // ~3s earlier
    private val speedHist = ArrayDeque<Triple<Long, Float, Float>>() // (t, kmh, bearing)
    private val held = ArrayList<Triple<Long, Long, JSONObject>>() // releaseAt, t0, event

    // --- accident detection state ---
    private var stoppedSince = 0L      // when speed first dropped ~0 (any cause)
    private var movedAfterStop = false
    /**
     * Holds three g values per sample, and ringT holds each sample's sensor timestamp in
     * nanoseconds. ringPos is the next slot to write, and ringFill stops at RING_N.
     */
    private val ring = FloatArray(RING_N * 3)
    private val ringT = LongArray(RING_N)
    private var ringPos = 0
    private var ringFill = 0
    private var impactWindow: String? = null
    private var impactLat: Double? = null
    private var impactLng: Double? = null
    private var impactPeak = 0f
    private var impactSpeedBefore = -1f
    /**
     * Milliseconds per sample across the last snapshot, set by windowSnapshot and sent as dt_ms.
     */
    private var impactDtMs = 0.0

    private var windowWait = -1        // post-debounce samples until window freeze

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * speedBefore is the newest entry at least 3 s old, or the oldest entry if none is that old.
     * With readings at 0, 1, 2, 3 and 4 s, a call at 4 s picks the 1 s reading. With readings only
     * at 0 and 1 s, it picks 0 s.
     */
    fun onSpeed(kmh: Float, bearing: Float = Float.NaN) {
        val now = System.currentTimeMillis()
        speedHist.addLast(Triple(now, kmh, bearing))
        while (speedHist.isNotEmpty() && now - speedHist.first().first > HIST_MS) speedHist.removeFirst()
        speedNow = kmh
        // speedBefore = reading ~3s ago
        val old = speedHist.lastOrNull { now - it.first >= SPEED_BEFORE_S * 1000L }
        speedBefore = old?.second ?: (speedHist.firstOrNull()?.second ?: -1f)
    }

    // GPS history in [t0-5s, t0+10s] as relative-second,speed,bearing entries
    private fun trace(t0: Long): String {
        val sb = StringBuilder()
        for ((t, kmh, brg) in speedHist) {
            if (t < t0 - TRACE_BEFORE_MS || t > t0 + TRACE_AFTER_MS) continue
            if (sb.isNotEmpty()) sb.append(';')
            // Each entry has the form -2.0,48.3,270. A NaN bearing leaves the last field empty,
            // but its comma stays.
            sb.append(String.format(Locale.US, "%.1f,%.1f,", (t - t0) / 1e3, kmh))
            if (!brg.isNaN()) sb.append(String.format(Locale.US, "%.0f", brg))
        }
        return sb.toString()
    }

    // enqueue held events whose traces are complete (all of them when final)
    private fun releaseHeld(final: Boolean = false) {
        val now = System.currentTimeMillis()
        // An explicit iterator lets entries be removed during the scan. With final set, releaseAt
        // is ignored, so stop() sends traces cut off at the current time. An empty trace is
        // omitted.
        val it = held.iterator()
        while (it.hasNext()) {
            val (releaseAt, t0, json) = it.next()
            if (final || now >= releaseAt) {
                val tr = trace(t0)
                if (tr.isNotEmpty()) json.put("trace", tr)
                store.enqueueEvent(json)
                it.remove()
            }
        }
    }

    fun start() {
        // If neither sensor exists, no listener is registered and no motion events are ever
        // produced.
        var s = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        if (s == null) { usingLinear = false; s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }
        s?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }

        val f = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // The receiver covers later plug changes. The power(isPlugged()) call after it reports the
        // current state once.
        context.registerReceiver(powerReceiver, f)
        // report the initial power state
        power(isPlugged())
    }

    fun stop() {
        // Held events are flushed first so none waits on a trace window that would never close.
        // runCatching absorbs the exception unregisterReceiver throws for a receiver that isn't
        // registered.
        releaseHeld(final = true)
        sm.unregisterListener(this)
        runCatching { context.unregisterReceiver(powerReceiver) }
    }

    // accident resolution
    fun onFix() {
        // With an impact pending, the outcome is decided from speedNow. At 0 to 5 km/h a stop
        // timer starts, and 60 s of stop yields possible_accident. A speed above 5 km/h after a
        // stop, or no stop within 5 s of the impact, yields a plain impact. A negative speedNow,
        // meaning no reading yet, takes the else branch.
        val now = System.currentTimeMillis()
        releaseHeld()
        if (impactAt == 0L) return
        val kmh = speedNow // latest fix speed
        if (kmh in 0f..STOP_KMH) {
            if (stoppedSince == 0L) stoppedSince = now
            if (now - stoppedSince >= STOP_HOLD_S * 1000L) {
                // If the window hasn't frozen yet, windowSnapshot runs while this argument is
                // evaluated, which also sets impactDtMs before emit reads it.
                emit("possible_accident", impactPeak, impactLat, impactLng, impactWindow ?: windowSnapshot(), impactAt)
                clearImpact()
            }
        } else {
            // speed recovered
            if (stoppedSince != 0L) {
                emit("impact", impactPeak, impactLat, impactLng, impactWindow ?: windowSnapshot(), impactAt)
                clearImpact()
            } else if (now - impactAt > STOP_WITHIN_S * 1000L) {
                emit("impact", impactPeak, impactLat, impactLng, impactWindow ?: windowSnapshot(), impactAt)
                clearImpact()
            }
        }
    }

    private fun clearImpact() {
        impactAt = 0L; stoppedSince = 0L; impactWindow = null; pulseCount = 0; windowWait = -1
    }

    private fun windowSnapshot(): String {
        val sb = StringBuilder()
        val n = minOf(ringFill, RING_N)
        if (n >= 2) {
            // The double modulo keeps indices non-negative when ringPos - n is below zero. i0 is
            // the oldest retained sample and i1 the newest.
            val i0 = ((ringPos - n) % RING_N + RING_N) % RING_N
            val i1 = ((ringPos - 1) % RING_N + RING_N) % RING_N
            val span = ringT[i1] - ringT[i0]
            // Sensor timestamps are in nanoseconds, so the span divided by n - 1 gaps gives ms per
            // sample. For example, 50 samples spanning 980,000,000 ns give 980 / 49 = 20 ms.
            impactDtMs = if (span > 0) span / 1e6 / (n - 1) else 0.0
        }
        for (k in 0 until n) {
            val i = ((ringPos - n + k) % RING_N + RING_N) % RING_N
            if (k > 0) sb.append(';')
            sb.append(String.format(Locale.US, "%.2f,%.2f,%.2f", ring[i * 3], ring[i * 3 + 1], ring[i * 3 + 2]))
        }
        return sb.toString()
    }

    override fun onSensorChanged(e: SensorEvent) {
        // get motion-only vector (g) — reject gravity
        var lx: Float; var ly: Float; var lz: Float
        if (!usingLinear) {
            val a = 0.9f
            // Low-pass gravity estimate that keeps 0.9 of the old value. Because it starts at
            // zero, after the first sample it holds only 10% of the reading, and the difference
            // still contains most of gravity until the estimate settles.
            for (i in 0..2) gravity[i] = gravity[i] * a + e.values[i] * 0.1f
            lx = e.values[0] - gravity[0]; ly = e.values[1] - gravity[1]; lz = e.values[2] - gravity[2]
        } else {
            lx = e.values[0]; ly = e.values[1]; lz = e.values[2]
        }
        // Dividing by standard gravity gives each axis in g, the unit of every threshold below.
        val gx = lx / SensorManager.GRAVITY_EARTH; val gy = ly / SensorManager.GRAVITY_EARTH; val gz = lz / SensorManager.GRAVITY_EARTH

        val now = System.currentTimeMillis()

        // ring buffer of recent samples for impact windows
        ring[(ringPos % RING_N) * 3] = gx; ring[(ringPos % RING_N) * 3 + 1] = gy; ring[(ringPos % RING_N) * 3 + 2] = gz
        ringT[ringPos % RING_N] = e.timestamp
        ringPos = (ringPos + 1) % RING_N; if (ringFill < RING_N) ringFill++

        // window freezes 25 samples after the impact is detected
        if (windowWait > 0) { windowWait--; if (windowWait == 0) { impactWindow = windowSnapshot(); windowWait = -1 } }

        // horiz, which ignores z, drives brake and acceleration detection. mag uses all three axes
        // and drives impact detection.
        val horiz = sqrt(gx * gx + gy * gy)
        val mag = sqrt(gx * gx + gy * gy + gz * gz)

        // macro-impact debounce: 3 consecutive ≥1.5g samples peaking at ≥3.0g
        // while moving at ≥20 km/h
        if (impactAt == 0L) {
            // While an impact is pending, no new run is counted. Any sample under 1.5 g resets the
            // run and its peak, so the samples must be consecutive: 1.6, 3.2, 1.8 g qualifies,
            // while 1.6, 1.2, 3.2 does not.
            if (mag >= IMPACT_HOLD_G) { pulseCount++; if (mag > pulsePeak) pulsePeak = mag } else { pulseCount = 0; pulsePeak = 0f }
            // Either reading counts, so a vehicle already slowed by the crash still qualifies if
            // it was at 20 km/h or more about 3 s earlier.
            val moving = speedBefore >= IMPACT_MIN_KMH || speedNow >= IMPACT_MIN_KMH
            if (pulseCount >= IMPACT_MIN_SAMPLES && pulsePeak >= IMPACT_G && moving && now - lastEventAt >= COOLDOWN_MS) {
                impactAt = now; impactPeak = pulsePeak; impactLat = lastLat; impactLng = lastLng
                impactSpeedBefore = speedBefore; stoppedSince = 0L; impactWindow = null
                // The ring is frozen once 25 later samples count this down to 0. It then holds the
                // detection sample, 24 samples before it and 25 after it.
                windowWait = 25  // samples until the window freezes
                pulseCount = 0; pulsePeak = 0f; lastEventAt = now
                winFill = 0
                return
            }
        }

        // behavioral accel/brake: skip if no recent fix
        if (now - lastFixAt > FIX_MAX_AGE_MS) { winFill = 0; return }

        // Reject noise
        if (horiz < NOISE_FLOOR_G) { winFill = 0; return }

        // Angle coherence test: reset window on direction change > 25°
        val a = atan2(gy, gx)
        // ANGLE_TOL_RAD, 0.44 rad, is about 25°. angleDiff wraps the difference, so 3.1 and -3.1
        // rad differ by about 0.08, not 6.2.
        if (winFill == 0) winAngle = a else if (abs(angleDiff(a, winAngle)) > ANGLE_TOL_RAD) { winAngle = a; winFill = 0 }
        // On a direction change, the current sample becomes the first of a new window.
        winMag[winFill++] = horiz
        if (winFill < WINDOW_N) return
        val avg = winMag.average().toFloat()
        winFill = 0

        if (now - lastEventAt < COOLDOWN_MS) return // de-dupe cooldown

        // decel/accel need ~3s earlier speed too, otherwise direction is unknown
        val calibrated = speedBefore >= 0f && speedNow >= 0f
        // Example: speedBefore 50 and speedNow 45 km/h is a decel, since 45 ≤ 46. An avg of 0.4 g
        // makes it harsh_brake, and 0.7 g makes it emergency_brake.
        val decel = calibrated && speedNow <= speedBefore - SPEED_DELTA_KMH
        val accel = calibrated && speedNow >= speedBefore + SPEED_DELTA_KMH

        // classify most-specific first; accel only at driving speed
        if (decel && avg >= EMERGENCY_G) {
            // Only an emitted event sets lastEventAt. A full window that matches nothing leaves
            // the cooldown untouched.
            emit("emergency_brake", avg, lastLat, lastLng, at = now); lastEventAt = now
        } else if (decel && avg >= BRAKE_G) {
            emit("harsh_brake", avg, lastLat, lastLng, at = now); lastEventAt = now
        } else if (accel && avg >= ACCEL_G && speedNow >= MIN_SPEED_KMH) {
            emit("harsh_accel", avg, lastLat, lastLng, at = now); lastEventAt = now
        }
    }

    private fun isPlugged(): Boolean {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // A charging status alone counts as plugged. Otherwise the sticky battery intent, fetched
        // by registering a null receiver, supplies EXTRA_PLUGGED, where a missing intent also
        // reads as 0.
        if (bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS) ==
            BatteryManager.BATTERY_STATUS_CHARGING) return true
        val bi = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = bi?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        return plugged != 0
    }

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent?) {
            when (i?.action) {
                Intent.ACTION_POWER_CONNECTED -> power(true)
                Intent.ACTION_POWER_DISCONNECTED -> power(false)
            }
        }
    }

    private fun power(on: Boolean) {
        // lastPowerState holds 1 or 0, so repeated broadcasts or an unchanged state at start()
        // emit nothing.
        val prev = store.lastPowerState
        val cur = if (on) 1 else 0
        if (prev == cur) return // debounce: only on change
        store.lastPowerState = cur
        emit(if (on) "power_on" else "power_off", null, lastLat, lastLng)
    }

    private fun emit(kind: String, value: Float?, lat: Double?, lng: Double?, window: String? = null, at: Long = 0L) {
        // at = 0 means the current time. Impact events pass impactAt, so their time is the
        // detection moment rather than the fix that resolved them.
        val ts = if (at > 0) at else System.currentTimeMillis()
        val e = JSONObject().put("kind", kind)
            .put("at", Instant.ofEpochMilli(ts).toString())
        if (lat != null) e.put("lat", lat)
        if (lng != null) e.put("lng", lng)
        if (value != null) e.put("value", value.toDouble())
        if (speedNow >= 0f) e.put("speed", speedNow.toDouble())
        if (speedBefore >= 0f) e.put("speed_before", speedBefore.toDouble())
        if (window != null) {
            e.put("window", window)
            if (impactDtMs > 0) e.put("dt_ms", impactDtMs)
            // put overwrites the speed_before set above with the speed saved at impact.
            if (impactSpeedBefore >= 0f) e.put("speed_before", impactSpeedBefore.toDouble())
        }
        // possible_accident comes at least 60 s after impactAt, so its releaseAt has already
        // passed and releaseHeld enqueues it at once. pendingAccidentAt records the emit time, not
        // impactAt.
        if (kind == "possible_accident") {
            store.pendingAccidentAt = System.currentTimeMillis()
        }
        // power events are enqueued at once and carry no trace; all other
        // events are held until their post-event trace window has passed
        if (kind == "power_on" || kind == "power_off") store.enqueueEvent(e)
        else { held.add(Triple(ts + TRACE_AFTER_MS, ts, e)); releaseHeld() }
    }

    /**
     * impactAt is 0 when no impact is pending, and otherwise the detection time in epoch ms.
     */
    private var pulseCount = 0
    private var pulsePeak = 0f
    private var impactAt = 0L

    private fun angleDiff(a: Float, b: Float): Float {
        var d = a - b; while (d > PI) d -= (2 * PI).toFloat(); while (d < -PI) d += (2 * PI).toFloat(); return d
    }

    /**
     * Accelerations are in g and speeds in km/h. IMPACT_HOLD_G sustains a pulse run, and IMPACT_G
     * is the peak that run must reach.
     */
    companion object {
        const val ACCEL_G = 0.35f
        const val ANGLE_TOL_RAD = 0.44f
        const val BRAKE_G = 0.3f
        const val COOLDOWN_MS = 3000L
        const val EMERGENCY_G = 0.65f
        const val FIX_MAX_AGE_MS = 15000L
        const val HIST_MS = 90_000L
        const val IMPACT_G = 3.0f
        const val IMPACT_HOLD_G = 1.5f
        const val IMPACT_MIN_KMH = 20.0f
        const val IMPACT_MIN_SAMPLES = 3
        const val MIN_SPEED_KMH = 15f    // gate accel events to driving speed
        const val NOISE_FLOOR_G = 0.12f
        const val RING_N = 50
        const val SPEED_BEFORE_S = 3     // seconds before the current reading
        const val SPEED_DELTA_KMH = 4f   // delta vs. t-SPEED_BEFORE_S for decel/accel
        const val STOP_HOLD_S = 60
        const val STOP_KMH = 5f
        const val STOP_WITHIN_S = 5
        const val TRACE_AFTER_MS = 10_000L
        const val TRACE_BEFORE_MS = 5_000L
        const val WINDOW_N = 5
    }
}
