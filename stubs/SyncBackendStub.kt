/*
 * Stand-in for the notes sync backend that SyncClient talks to. JDK HttpServer on 127.0.0.1, notes
 * kept in memory per user:
 *   POST /api/auth/login {email, name} -> {token} (400 for an email without "@")
 *   with "Authorization: Bearer <token>" (401 otherwise):
 *   GET /api/notes[?since=yyyy-MM-ddTHH:mm:ss] -> the user's notes changed after since
 *   POST /api/notes -> the note with its new id; PATCH /api/notes/{id}; DELETE /api/notes/{id}
 * Times are UTC, yyyy-MM-dd'T'HH:mm:ss, as SyncClient writes them. Point the app at it with
 * SettingsRepository.setSyncUrl(url).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class SyncBackendStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val users = ConcurrentHashMap<String, String>()                       // token -> email
    private val notes = ConcurrentHashMap<String, MutableMap<Long, JSONObject>>() // email -> id -> note
    private val ids = AtomicLong(0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /** How far this server's clock runs behind the phone's. */
    var clockLagMs = 0L

    init {
        server.createContext("/api/auth/login") { ex -> ex.use { login(it) } }
        server.createContext("/api/notes") { ex -> ex.use { notesApi(it) } }
        server.start()
    }

    /** What the backend holds for a user, as the API would list it. */
    fun notesOf(email: String): List<JSONObject> = synchronized(this) { notes[email].orEmpty().values.toList() }

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - clockLagMs))

    private fun login(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, error("POST only"))
        val email = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()).optString("email") }.getOrDefault("")
        if (!email.contains("@")) return reply(ex, 400, error("invalid email"))
        val token = UUID.randomUUID().toString()
        users[token] = email
        reply(ex, 200, JSONObject().put("token", token).toString())
    }

    private fun notesApi(ex: HttpExchange) = synchronized(this) {
        val email = users[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()]
            ?: return reply(ex, 401, error("unauthorized"))
        val mine = notes.getOrPut(email) { linkedMapOf() }
        val id = ex.requestURI.path.removePrefix("/api/notes").trim('/').ifEmpty { null }
        when {
            id == null && ex.requestMethod == "GET" -> {
                val since = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("since=") }
                    ?.let { URLDecoder.decode(it.removePrefix("since="), "UTF-8") }.orEmpty()
                reply(ex, 200, JSONArray(mine.values.filter { it.getString("updated_at") > since }).toString())
            }
            id == null && ex.requestMethod == "POST" -> {
                val note = JSONObject(ex.requestBody.readBytes().decodeToString())
                val stamp = now()
                note.put("id", ids.incrementAndGet()).put("updated_at", stamp)
                if (note.optString("created_at").isEmpty()) note.put("created_at", stamp)
                mine[note.getLong("id")] = note
                reply(ex, 201, note.toString())
            }
            else -> {
                val note = id?.toLongOrNull()?.let { mine[it] } ?: return reply(ex, 404, error("no such note"))
                when (ex.requestMethod) {
                    "PATCH" -> {
                        val change = JSONObject(ex.requestBody.readBytes().decodeToString())
                        change.keys().forEach { k -> if (k != "id") note.put(k, change.get(k)) }
                        note.put("updated_at", now())
                        reply(ex, 200, note.toString())
                    }
                    "DELETE" -> { mine.remove(note.getLong("id")); reply(ex, 204, "") }
                    else -> reply(ex, 405, error("method not allowed"))
                }
            }
        }
    }

    private fun error(msg: String) = JSONObject().put("error", msg).toString()

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (code == 204) -1 else bytes.size.toLong())
        if (code != 204) ex.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
