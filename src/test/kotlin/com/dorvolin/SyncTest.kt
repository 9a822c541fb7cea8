/*
 * Exercises SyncClient against SyncBackendStub, a local HTTP server, both through the settings
 * screen of a launched MainActivity and by calling the client directly. Each test first points the
 * stored sync URL at the server with resetSettings, and tearDown stops it after every test.
 * remoteNote writes a note with the stored token as another device would, so the app can only
 * learn of it by pulling. The UI tests read outcomes from Robolectric's latest toast and from
 * DataStore, reopening the settings tab before checking what the screen shows. The dictation test
 * also starts TranscriptionStub and a fake microphone, and must undo both itself.
 */
package com.dorvolin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dorvolin.data.Note
import com.dorvolin.data.NotesDatabase
import com.dorvolin.sync.SyncClient
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import stubs.SyncBackendStub

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a fresh port with
     * no users or notes.
     */
    private val backend = SyncBackendStub()
    private val email = "anna@example.com"

    /**
     * The rule launches nothing: tests call launchMainActivity only after resetSettings, so the
     * activity starts with the settings the test chose.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun tearDown() = backend.close()

    /** A note written to the backend from elsewhere, with this user's token. */
    private fun remoteNote(text: String) {
        // Sends the token stored at sign-in, so it must follow a login; with no token the server
        // answers 401, execute() does not throw on that, and no note is written.
        val body = JSONObject().put("text", text).put("status", "idea").toString().toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url("${backend.url}/api/notes")
            .header("Authorization", "Bearer ${storedSettings().syncToken}").post(body).build()).execute().close()
    }

    /**
     * Scrolls the node into view before clicking, so a button lower on the settings screen can
     * still be reached.
     */
    private fun tap(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    private fun waitForToast(text: String) = compose.await {
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun signInPullAndSignOutThroughTheSettings() {
        resetSettings { setSyncUrl(backend.url) }
        launchMainActivity().use {
            compose.tab("Ещё").performClick()
            // The fifth text field on the settings screen is taken as the email field; adding or
            // reordering a text field above it changes which one gets the address.
            compose.onAllNodes(hasSetTextAction())[4].performTextReplacement(email)
            tap("Войти")
            waitForToast("Подключено. Заметки синхронизируются автоматически.")
            assertTrue(storedSettings().syncToken.isNotBlank())
            // The connected line only appears once the tab is composed again from the stored
            // settings.
            compose.reopenSettings()
            compose.waitForText("● Подключено как $email")

            remoteNote("Заметка с другого устройства")
            tap("Синхронизировать")
            // The first pull sends no since, so it gets every note of this user: the one written
            // above, hence 1.
            waitForToast("Синхронизировано: 1 заметок")
            // Clears the recorded toasts, so the next wait only matches a toast shown after this
            // point.
            ShadowToast.reset()
            tap("Синхронизировать") // asks only for what changed since the last pull
            // The server returns only notes whose updated_at is strictly later than since, so the
            // note already pulled is not counted again.
            waitForToast("Синхронизировано: 0 заметок")

            compose.tab("Заметки").performClick()
            compose.waitForText("Заметка с другого устройства")
            compose.tab("Ещё").performClick()
            tap("Выйти")
            // Signing out must empty the token, the email and the last-pull time, all three as
            // empty strings.
            compose.await { storedSettings().let { listOf(it.syncToken, it.syncEmail, it.syncLast) } == listOf("", "", "") }
            compose.reopenSettings()
            compose.waitForText("○ Не подключено")
        }
    }

    @Test
    fun aRefusedSignInSaysSo() {
        resetSettings { setSyncUrl(backend.url) }
        // Stopping the server before signing in makes the login fail on the connection itself, not
        // on an HTTP status.
        backend.close()
        launchMainActivity().use {
            compose.tab("Ещё").performClick()
            compose.onAllNodes(hasSetTextAction())[4].performTextReplacement(email)
            tap("Войти")
            waitForToast("Не удалось войти")
            // The screen never left the disconnected state, so no reopening is needed before this
            // check.
            compose.onNodeWithText("○ Не подключено").assertExists()
        }
    }

    @Test
    fun whileConnectedTheAppPullsAtStartAndPushesDictatedNotes() {
        // Microphone source and transcription server are undone in the finally below, since the
        // shadow's source provider is static and would otherwise reach later tests.
        val transcription = readyToDictate()
        // Any non-empty key will do: the transcription server answers 401 only when the key is
        // empty.
        resetSettings { setSyncUrl(backend.url); setApiKey("gsk_test") }
        // Signing in before launch makes the app start connected, so its start-up pull must bring
        // in the note written next.
        assertTrue(runBlocking { SyncClient(app).login(email) })
        remoteNote("Уже на сервере")
        try {
            launchMainActivity().use {
                compose.waitForText("Уже на сервере")
                compose.recordButton().performClick()
                // feedMicrophone delivers audio at real-time pace, so this is about half a second
                // of recording.
                Thread.sleep(500)
                compose.recordButton().performClick()
                // The transcript always begins with that word whatever the recording's length, so
                // the waits match by prefix.
                compose.await(15_000) { backend.notesOf(email).any { it.getString("text").startsWith("Запись") } }
                val pushed = backend.notesOf(email).first { it.getString("text").startsWith("Запись") }
                // The local row must end up carrying the id the server gave, which shows the push
                // linked the two.
                compose.await(5_000) {
                    runBlocking { NotesDatabase.get(app).noteDao().byRemoteId(pushed.getLong("id")) } != null
                }
            }
        } finally {
            ShadowAudioRecord.clearSource()
            transcription.close()
        }
    }

    @Test
    fun aServerClockBehindThePhoneLosesNoChanges() = runBlocking {
        resetSettings { setSyncUrl(backend.url) }
        // Server stamps run an hour behind the phone: a note changed after a pull carries a stamp
        // earlier than the phone's clock at that pull, so the 1 expected next holds only if since
        // follows the server's stamps.
        backend.clockLagMs = 3600_000
        val sync = SyncClient(app)
        assertTrue(sync.login(email))
        assertEquals(0, sync.pull())
        remoteNote("Изменено на сервере")
        assertEquals(1, sync.pull())
        assertEquals(0, sync.pull())
    }

    @Test
    fun pushNewUpdateAndDeleteChangeTheBackend() = runBlocking {
        resetSettings { setSyncUrl(backend.url) }
        val sync = SyncClient(app)
        assertTrue(sync.login(email))
        val dao = NotesDatabase.get(app).noteDao()
        val local = Note(text = "Купить хлеб", createdAt = System.currentTimeMillis(), tags = "дом")
        val id = dao.insert(local)
        // pushNew must record the returned remote id on the existing row: byRemoteId then finds
        // the same local id rather than a second copy.
        val remoteId = sync.pushNew(local.copy(id = id))!!
        assertEquals(listOf("Купить хлеб"), backend.notesOf(email).map { it.getString("text") })
        val synced = dao.byRemoteId(remoteId)!!
        assertEquals(id, synced.id)

        assertTrue(sync.pushUpdate(synced.copy(text = "Купить хлеб и молоко", status = "DONE")))
        val remote = backend.notesOf(email).single()
        // The local status is upper case but the server must receive it in lower case.
        assertEquals(listOf("Купить хлеб и молоко", "done"), listOf(remote.getString("text"), remote.getString("status")))

        // Deleting by remote id leaves this user with no notes on the server.
        assertTrue(sync.pushDelete(remoteId))
        assertTrue(backend.notesOf(email).isEmpty())
    }
}
