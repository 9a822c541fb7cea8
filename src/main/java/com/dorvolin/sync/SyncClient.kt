/*
 * Keeps notes in the local Room database in step with a notes backend over HTTP, using a bearer
 * token kept in SettingsRepository. login stores the token and clears the sync cursor, and logout
 * clears all three sync settings. The push methods send single local notes as JSON and stamp
 * syncedAt on the local row when the server accepts them. pull fetches notes changed after the
 * stored cursor, inserts or overwrites the matching rows, and moves the cursor forward. Every
 * public call is a no-op returning null, false or 0 until a non-blank token exists.
 */
package com.dorvolin.sync

import android.content.Context
import android.util.Log
import com.dorvolin.data.Note
import com.dorvolin.data.NotesDatabase
import com.dorvolin.data.SettingsRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Bidirectional sync between the local Room DB and the backend (/api/notes). */
class SyncClient(private val ctx: Context) {
    /**
     * One client is shared by every request this instance makes.
     */
    private val client = OkHttpClient()
    private val settings = SettingsRepository(ctx)

    /**
     * Settings are read fresh from the first emission on each call, so a new token or URL takes
     * effect on the next request.
     */
    private suspend fun token() = settings.flow.first().syncToken
    private suspend fun baseUrl(): String {
        // Trailing slashes are trimmed so the paths appended later join with a single slash, and a
        // blank setting falls back to the default host.
        val u = settings.flow.first().syncUrl.trimEnd('/')
        return u.ifBlank { "https://notes-sync.example" }
    }

    suspend fun isEnabled(): Boolean = token().isNotBlank()

    /** Logs in with the given email and stores the token returned by the backend. */
    suspend fun login(email: String): Boolean {
        val body = JSONObject().put("email", email).put("name", "").toString()
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("${baseUrl()}/api/auth/login").post(body).build()
        return try {
            // The return false inside use is non-local because use is inline, so it leaves login
            // itself and still closes the response.
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) { Log.w(TAG, "login ${r.code}"); return false }
                val j = JSONObject(r.body?.string().orEmpty())
                // optString yields an empty string when the reply has no token, which leaves
                // isEnabled false.
                settings.setSyncToken(j.optString("token"))
                settings.setSyncEmail(email)
                settings.setSyncLast("")   // full pull on next sync
                true
            }
        } catch (t: Throwable) { Log.e(TAG, "login failed", t); false }
    }

    suspend fun logout() {
        settings.setSyncToken(""); settings.setSyncEmail(""); settings.setSyncLast("")
    }

    /**
     * A new formatter is built per call because a SimpleDateFormat instance must not be shared
     * across threads, and every time is read and written as UTC.
     */
    private fun isoFmt() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private fun parseIso(s: String?): Long? = s?.takeIf { it.isNotBlank() }?.let {
        // Anything after a plus sign or Z is cut, then only the first 19 characters
        // (yyyy-MM-ddTHH:mm:ss) are parsed, so fractional seconds are dropped and any text that
        // fails to parse becomes null.
        runCatching { isoFmt().parse(it.substringBefore('+').substringBefore('Z').take(19))?.time }.getOrNull()
    }
    /**
     * A missing reminder is sent as an explicit JSON null rather than omitting the key.
     */
    private fun fmtIso(ms: Long?): Any = ms?.let { isoFmt().format(Date(it)) } ?: JSONObject.NULL

    private fun toJson(n: Note): JSONObject = JSONObject()
        .put("text", n.text)
        .put("remind_at", fmtIso(n.remindAt))
        .put("status", n.status.lowercase())
        .put("channels", n.channels)
        .put("tags", n.tags)
        .put("source", n.source)

    private suspend fun authed(req: Request.Builder): Request =
        req.header("Authorization", "Bearer ${token()}").build()

    /** Push a brand-new local note. Sets remoteId on success. */
    suspend fun pushNew(local: Note): Long? {
        if (!isEnabled()) return null
        return try {
            val body = toJson(local).toString().toRequestBody("application/json".toMediaType())
            val req = authed(Request.Builder().url("${baseUrl()}/api/notes").post(body))
            client.newCall(req).execute().use { r ->
                if (r.isSuccessful) {
                    val j = JSONObject(r.body?.string().orEmpty())
                    val rid = j.optLong("id")
                    val dao = NotesDatabase.get(ctx).noteDao()
                    // Storing remoteId is what later lets pushUpdate and pull find this row, and
                    // optLong gives 0 if the reply has no id.
                    dao.update(local.copy(remoteId = rid, syncedAt = System.currentTimeMillis()))
                    rid
                } else { Log.w(TAG, "pushNew ${r.code}"); null }
            }
        } catch (t: Throwable) { Log.e(TAG, "pushNew failed", t); null }
    }

    suspend fun pushUpdate(local: Note): Boolean {
        // Notes never pushed have no remoteId and are refused here, so they must go through
        // pushNew first.
        if (!isEnabled() || local.remoteId == null) return false
        return try {
            val body = toJson(local).toString().toRequestBody("application/json".toMediaType())
            val req = authed(Request.Builder().url("${baseUrl()}/api/notes/${local.remoteId}").patch(body))
            client.newCall(req).execute().use { r ->
                if (r.isSuccessful) {
                    NotesDatabase.get(ctx).noteDao().update(local.copy(syncedAt = System.currentTimeMillis()))
                    true
                } else { Log.w(TAG, "pushUpdate ${r.code}"); false }
            }
        } catch (t: Throwable) { Log.e(TAG, "pushUpdate failed", t); false }
    }

    suspend fun pushDelete(remoteId: Long): Boolean {
        if (!isEnabled()) return false
        return try {
            val req = authed(Request.Builder().url("${baseUrl()}/api/notes/$remoteId").delete())
            // Only the status code decides the result, and the response body is never read.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (t: Throwable) { Log.e(TAG, "pushDelete failed", t); false }
    }

    /** Pull remote changes since last sync timestamp and merge into Room. */
    suspend fun pull(): Int {
        if (!isEnabled()) return 0
        var applied = 0
        val s = settings.flow.first()
        val since = s.syncLast
        // The next since is the server's newest updated_at seen, never the phone's clock.
        var last = parseIso(since) ?: 0L
        // A blank cursor omits the since parameter, so the server returns the full list, as after
        // login or logout.
        val url = "${baseUrl()}/api/notes" + if (since.isBlank()) "" else "?since=$since"
        try {
            val req = authed(Request.Builder().url(url).get())
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) { Log.w(TAG, "pull ${r.code}"); return 0 }
                val arr = JSONArray(r.body?.string().orEmpty())
                val dao = NotesDatabase.get(ctx).noteDao()
                for (i in 0 until arr.length()) {
                    val n = arr.getJSONObject(i)
                    val remoteId = n.optLong("id")
                    val existing = dao.byRemoteId(remoteId)
                    val local = Note(
                        id            = existing?.id ?: 0L,
                        text          = n.optString("text"),
                        createdAt     = parseIso(n.optString("created_at")) ?: System.currentTimeMillis(),
                        remindAt      = parseIso(n.optString("remind_at", "")),
                        status        = n.optString("status", "pending").uppercase(),
                        channels      = n.optString("channels", "toast"),
                        tags          = n.optString("tags", ""),
                        source        = n.optString("source", "manual"),
                        remoteId      = remoteId,
                        syncedAt      = System.currentTimeMillis(),
                    )
                    if (existing == null) dao.insert(local) else dao.update(local)
                    // A note without a parsable updated_at is still applied but does not move the
                    // cursor.
                    parseIso(n.optString("updated_at"))?.let { last = maxOf(last, it) }
                    applied++
                }
                // The cursor is written only when some time is known, so an empty first pull keeps
                // the next request a full one.
                if (last > 0) settings.setSyncLast(isoFmt().format(Date(last)))
                if (applied > 0) Log.i(TAG, "pulled $applied notes")
            }
        } catch (t: Throwable) { Log.e(TAG, "pull failed", t); applied = 0 }
        return applied
    }

    companion object { private const val TAG = "vt.sync" }
}
