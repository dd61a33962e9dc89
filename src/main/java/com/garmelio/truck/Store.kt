/*
 * Keeps a tracker's settings and status in one SharedPreferences file, and four JSON-array queues
 * (points, events, actions, sessions) in a second file. Each queue is stored as a single JSON
 * string. It is parsed in full on every read and rewritten in full on every write. Callers peek a
 * batch, send it, then drop it. Points and events are dropped by matching the head of the queue in
 * order; actions and sessions are dropped by client_id. The synchronized methods share the
 * instance lock, so queue writes on one Store never interleave, while the count methods read
 * without that lock.
 */
package com.garmelio.truck

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) {
    private val prefs = context.getSharedPreferences("tracker", Context.MODE_PRIVATE)
    // persistent queues: points, events, actions and sessions
    private val queuePrefs = context.getSharedPreferences("tracker_queue", Context.MODE_PRIVATE)

    /**
     * The setter trims whitespace and then every trailing slash, so "host/api// " is stored as
     * "host/api". Callers can then append paths without doubling the slash.
     */
    var url: String
        get() = prefs.getString("url", "") ?: ""
        set(v) = prefs.edit().putString("url", v.trim().trimEnd('/')).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v.trim()).apply()

    var laundry: String
        get() = prefs.getString("laundry", "") ?: ""
        set(v) = prefs.edit().putString("laundry", v).apply()

    var vehicle: String
        get() = prefs.getString("vehicle", "") ?: ""
        set(v) = prefs.edit().putString("vehicle", v).apply()

    var logoUrl: String
        get() = prefs.getString("logo", "") ?: ""
        set(v) = prefs.edit().putString("logo", v).apply()

    var running: Boolean
        get() = prefs.getBoolean("running", false)
        set(v) = prefs.edit().putBoolean("running", v).apply()

    var lastSentAt: Long
        get() = prefs.getLong("last_sent", 0L)
        set(v) = prefs.edit().putLong("last_sent", v).apply()

    var pendingAccidentAt: Long
        get() = prefs.getLong("pending_accident", 0L)
        set(v) = prefs.edit().putLong("pending_accident", v).apply()

    /** Time of the last GPS fix received. */
    var lastFixAt: Long
        get() = prefs.getLong("last_fix", 0L)
        set(v) = prefs.edit().putLong("last_fix", v).apply()

    /** Time of the last server contact. */
    var lastContactAt: Long
        get() = prefs.getLong("last_contact", 0L)
        set(v) = prefs.edit().putLong("last_contact", v).apply()

    /** Total points sent. */
    var sentTotal: Long
        get() = prefs.getLong("sent_total", 0L)
        set(v) = prefs.edit().putLong("sent_total", v).apply()

    /** Last error message. */
    var lastError: String
        get() = prefs.getString("last_error", "") ?: ""
        set(v) = prefs.edit().putString("last_error", v).apply()

    /**
     * Last known power state; -1 when none has been recorded.
     */
    var lastPowerState: Int
        get() = prefs.getInt("power_state", -1)
        set(v) = prefs.edit().putInt("power_state", v).apply()

    /**
     * This checks shape only: a non-empty url and a token that contains a dot. A token with no dot
     * reads as unconfigured even when it is non-empty.
     */
    val configured: Boolean get() = url.isNotEmpty() && token.contains('.')

    /**
     * This wipes only the settings file. All four queues in queuePrefs survive.
     */
    fun clear() = prefs.edit().clear().apply()

    // ---- queue ----

    @Synchronized
    fun enqueue(point: JSONObject) {
        // The whole stored array is read, appended to, capped and written back. Each enqueue
        // therefore costs time in proportion to the queue's length.
        val arr = queue()
        arr.put(point)
        // cap the queue; oldest points are dropped first
        while (arr.length() > MAX_QUEUE) arr.remove(0)
        queuePrefs.edit().putString("queue", arr.toString()).apply()
    }

    @Synchronized
    fun peek(max: Int): List<JSONObject> {
        val arr = queue()
        // Rows are returned oldest first and are not removed. A max of zero or less gives an empty
        // list.
        return (0 until minOf(max, arr.length())).map { arr.getJSONObject(it) }
    }

    /**
     * Removes the rows that peek() returned and that are still at the head, in order; rows the cap
     * evicted meanwhile are skipped, and rows enqueued since the peek stay.
     */
    @Synchronized
    fun drop(sent: List<JSONObject>) {
        val arr = queue()
        // Say the queue is [A,B,C] and peek returned [A,B]. If D was enqueued meanwhile, the queue
        // is [A,B,C,D], n is 2 and [C,D] is kept. If the cap had evicted A, the queue starts at B,
        // A fails to match, B matches, and n is 1.
        val n = sentAtHead(arr, sent)
        val rest = JSONArray()
        for (i in n until arr.length()) rest.put(arr.getJSONObject(i))
        queuePrefs.edit().putString("queue", rest.toString()).apply()
    }

    fun queued(): Int = queue().length()

    /** How many of [sent] still stand at the head of [arr], in order, skipping any the cap evicted. */
    private fun sentAtHead(arr: JSONArray, sent: List<JSONObject>): Int {
        var n = 0
        // Rows are compared by their JSON text, not by identity. A sent row that does not match
        // the current head is skipped without ending the loop, so later rows can still match.
        for (row in sent) if (n < arr.length() && arr.getJSONObject(n).toString() == row.toString()) n++
        return n
    }

    /**
     * A missing key reads as "[]". An unparseable value also yields an empty array, and the next
     * write replaces it.
     */
    private fun queue(): JSONArray = try {
        JSONArray(queuePrefs.getString("queue", "[]"))
    } catch (e: Exception) { JSONArray() }

    // Events are kept in their own queue, separate from the points.

    @Synchronized
    fun enqueueEvent(e: JSONObject) {
        val arr = eventQueue()
        arr.put(e)
        // Events are evicted oldest first in the same way as points, capped at MAX_EVENTS.
        while (arr.length() > MAX_EVENTS) arr.remove(0)   // still bounded
        queuePrefs.edit().putString("events", arr.toString()).apply()
    }

    @Synchronized
    fun peekEvents(max: Int): List<JSONObject> {
        val arr = eventQueue()
        return (0 until minOf(max, arr.length())).map { arr.getJSONObject(it) }
    }

    /** Drops the [sent] events that are still at the head, as drop() does for points. */
    @Synchronized
    fun dropEvents(sent: List<JSONObject>) {
        val arr = eventQueue()
        val n = sentAtHead(arr, sent)
        val rest = JSONArray()
        for (i in n until arr.length()) rest.put(arr.getJSONObject(i))
        queuePrefs.edit().putString("events", rest.toString()).apply()
    }

    fun queuedEvents(): Int = eventQueue().length()

    private fun eventQueue(): JSONArray = try {
        JSONArray(queuePrefs.getString("events", "[]"))
    } catch (e: Exception) { JSONArray() }

    /** Actions are queued in their own unbounded queue. */
    @Synchronized
    fun enqueueAction(a: JSONObject) {
        // No cap is applied here, so the actions string grows until dropActions removes rows.
        val arr = actionQueue()
        arr.put(a)
        queuePrefs.edit().putString("actions", arr.toString()).apply()
    }

    @Synchronized
    fun peekActions(max: Int): List<JSONObject> {
        val arr = actionQueue()
        return (0 until minOf(max, arr.length())).map { arr.getJSONObject(it) }
    }

    /** Removes the actions whose client_id is in [ids]. */
    @Synchronized
    fun dropActions(ids: Set<String>) {
        // Position in the queue does not matter here, unlike drop(). A row with no client_id reads
        // as "" and is removed only if ids contains "".
        val arr = actionQueue()
        val rest = JSONArray()
        for (i in 0 until arr.length()) {
            val row = arr.getJSONObject(i)
            if (!ids.contains(row.optString("client_id"))) rest.put(row)
        }
        queuePrefs.edit().putString("actions", rest.toString()).apply()
    }

    fun queuedActions(): Int = actionQueue().length()

    private fun actionQueue(): JSONArray = try {
        JSONArray(queuePrefs.getString("actions", "[]"))
    } catch (e: Exception) { JSONArray() }

    // ---- offline sign-on ----

    /** Cached people list as JSON. */
    var people: String
        get() = prefs.getString("people_json", "") ?: ""
        set(v) = prefs.edit().putString("people_json", v).apply()

    /**
     * 0 is returned when no offline user has been stored.
     */
    var offlineUserId: Int
        get() = prefs.getInt("offline_uid", 0)
        set(v) = prefs.edit().putInt("offline_uid", v).apply()
    var offlineUserName: String
        get() = prefs.getString("offline_uname", "") ?: ""
        set(v) = prefs.edit().putString("offline_uname", v).apply()

    /** Wrong-PIN attempts, persisted across restarts. */
    var pinFailures: Int
        get() = prefs.getInt("pin_fail", 0)
        set(v) = prefs.edit().putInt("pin_fail", v).apply()
    var pinLockedUntil: Long
        get() = prefs.getLong("pin_lock", 0L)
        set(v) = prefs.edit().putLong("pin_lock", v).apply()

    /** Queues a session record with a fresh client_id. */
    @Synchronized
    fun enqueueSession(kind: String, userId: Int, pin: String? = null, locked: Boolean = false) {
        val arr = sessionQueue()
        // Every session record gets a new random client_id, which dropSessions later matches on.
        // The at field is the current instant in ISO-8601 UTC form.
        val o = JSONObject().put("client_id", UUID.randomUUID().toString())
            .put("kind", kind).put("user_id", userId)
            .put("at", Instant.now().toString())
        // The pin field is added only when a pin is passed, and locked is added only when it is
        // true, so receivers must treat both as optional.
        pin?.let { o.put("pin", it) }
        if (locked) o.put("locked", true)
        arr.put(o)
        queuePrefs.edit().putString("sessions", arr.toString()).apply()
    }

    @Synchronized
    fun peekSessions(): List<JSONObject> {
        val arr = sessionQueue()
        // Unlike the other peeks, this has no limit and returns every queued session.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    @Synchronized
    fun dropSessions(ids: Set<String>) {
        val arr = sessionQueue()
        val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val row = arr.getJSONObject(i)
            // Sessions whose client_id is not in ids are kept in their original order.
            if (!ids.contains(row.optString("client_id"))) keep.put(row)
        }
        queuePrefs.edit().putString("sessions", keep.toString()).apply()
    }

    private fun sessionQueue(): JSONArray = try {
        JSONArray(queuePrefs.getString("sessions", "[]"))
    } catch (e: Exception) { JSONArray() }

    // ---- cached run ----
    var cachedRun: String
        get() = prefs.getString("run_json", "") ?: ""
        set(v) = prefs.edit().putString("run_json", v).apply()
    var cachedCustomers: String
        get() = prefs.getString("run_customers", "") ?: ""
        set(v) = prefs.edit().putString("run_customers", v).apply()
    var cachedDocs: String
        get() = prefs.getString("docs_json", "") ?: ""
        set(v) = prefs.edit().putString("docs_json", v).apply()

    companion object {
        // The point cap is ten times the event cap. Actions and sessions have no cap.
        const val MAX_QUEUE = 5000
        const val MAX_EVENTS = 500
    }
}
