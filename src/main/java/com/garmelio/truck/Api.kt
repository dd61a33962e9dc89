package com.garmelio.truck

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// Client of the fleet server: JSON over HTTP, the account's token as a bearer token.
class Api(private val url: String, private val token: String) {

    fun me(): JSONObject = JSONObject(call("GET", "/api/me"))

    fun imOk(): Boolean = send("POST", "/api/imok").first in 200..299

    fun ping(): Boolean = send("GET", "/api/ping").first in 200..299

    fun sendPoints(points: List<JSONObject>) {
        call("POST", "/api/points", JSONObject().put("points", JSONArray(points)))
    }

    fun sendEvents(events: List<JSONObject>) {
        call("POST", "/api/events", JSONObject().put("events", JSONArray(events)))
    }

    /** Returns the client_ids that the server acknowledged. */
    fun sendActions(actions: List<JSONObject>): Set<String> =
        acked(call("POST", "/api/actions", JSONObject().put("actions", JSONArray(actions))))

    fun sendSessions(sessions: List<JSONObject>): Set<String> =
        acked(call("POST", "/api/sessions", JSONObject().put("sessions", JSONArray(sessions))))

    fun offline(): JSONObject = JSONObject(call("GET", "/api/offline"))

    private fun acked(body: String): Set<String> {
        val ids = JSONObject(body).optJSONArray("acked") ?: JSONArray()
        return (0 until ids.length()).map { ids.getString(it) }.toSet()
    }

    /** Like send, but a non-2xx answer throws an IOException with the server's "error" text. */
    private fun call(method: String, path: String, body: JSONObject? = null): String {
        val (code, text) = send(method, path, body)
        if (code !in 200..299) {
            throw IOException(runCatching { JSONObject(text).getString("error") }.getOrDefault("HTTP $code"))
        }
        return text
    }

    private fun send(method: String, path: String, body: JSONObject? = null): Pair<Int, String> {
        val c = URL(url + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            c.disconnect()
        }
    }
}
