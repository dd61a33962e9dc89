// Stand-in for the fleet server, for tests and tries only; it is not the real server. It keeps the
// accounts, people, run, customers and documents of stubs/fleet.json, hashes each person's PIN at
// start, checks the bearer token on every /api call, stores and prints what it receives, acks each
// action and session that has a client_id, and serves the driver pages and a placeholder logo.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class FleetServer(dir: File = File("stubs")) {
    private val data = JSONObject(File(dir, "fleet.json").readText())
    private val logo = File(dir, "logo.png").readBytes()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /** What was received, by kind: points, events, actions, sessions and imok. */
    private val byKind = ConcurrentHashMap<String, MutableList<JSONObject>>()

    val url get() = "http://localhost:${http.address.port}"

    init {
        val people = data.getJSONArray("people")
        for (i in 0 until people.length()) {
            val person = people.getJSONObject(i)
            if (!person.isNull("pin")) person.put("pin", hash(person.getString("pin")))
        }
        http.createContext("/") { ex -> ex.use { serve(it) } }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    fun received(kind: String): MutableList<JSONObject> = byKind.getOrPut(kind) { CopyOnWriteArrayList() }

    private fun hash(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val b64 = Base64.getEncoder()
        return "pbkdf2\$$ITERATIONS\$${b64.encodeToString(salt)}\$${b64.encodeToString(hash)}"
    }

    private fun account(token: String?): JSONObject? {
        val accounts = data.getJSONArray("accounts")
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull { it.getString("token") == token }
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        println("fleet: ${ex.requestMethod} $path $body")
        if (path == "/logo.png") return reply(ex, 200, logo, "image/png")
        if (path.startsWith("/driver/")) {
            val parts = path.split("/")
            val acc = account(parts[2]) ?: return json(ex, 404, JSONObject().put("error", "Unknown driver page"))
            val title = if (parts.getOrNull(3) == "accident") "Accident report" else "Driver portal"
            val html = "<html><body><h1>$title</h1><p>${acc.getString("laundry")} ${acc.optString("vehicle")}</p></body></html>"
            return reply(ex, 200, html.toByteArray(), "text/html")
        }
        val acc = account(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            ?: return json(ex, 401, JSONObject().put("error", "Unknown token"))
        when ("${ex.requestMethod} $path") {
            "GET /api/me" -> json(ex, 200, JSONObject().put("kind", acc.get("kind")).put("laundry", acc.get("laundry"))
                .put("vehicle", acc.get("vehicle")).put("has_logo", acc.get("has_logo")).put("logo_url", acc.get("logo_url")))
            "GET /api/ping" -> json(ex, 200, JSONObject().put("ok", true))
            "POST /api/imok" -> { received("imok").add(JSONObject()); json(ex, 200, JSONObject().put("ok", true)) }
            "GET /api/offline" -> json(ex, 200, JSONObject().put("people", data.get("people")).put("run", data.get("run"))
                .put("customers", data.get("customers")).put("docs", data.get("docs")))
            "POST /api/points", "POST /api/events", "POST /api/actions", "POST /api/sessions" -> {
                val kind = path.removePrefix("/api/")
                val rows = JSONObject(body).getJSONArray(kind)
                val acked = JSONArray()
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    received(kind).add(row)
                    if (row.has("client_id")) acked.put(row.getString("client_id"))
                }
                json(ex, 200, JSONObject().put("acked", acked))
            }
            else -> json(ex, 404, JSONObject().put("error", "Not found"))
        }
    }

    private fun json(ex: HttpExchange, code: Int, o: JSONObject) = reply(ex, code, o.toString().toByteArray(), "application/json")

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val ITERATIONS = 10_000
    }
}
