/*
 * Shared helpers for the Robolectric tests: they start MainActivity, clear and read the
 * DataStore-backed settings, feed a fake microphone, point the app at the transcription server,
 * and find nodes in the compose tree. Tests set settings with resetSettings and, for dictation,
 * call readyToDictate before launching the activity; each launch helper first runs
 * forgetOldApplication. await is the wait the other waiting helpers build on, since it also drains
 * the main looper on every check.
 */
package com.dorvolin

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvolin.data.Settings
import com.dorvolin.data.SettingsRepository
import com.dorvolin.data.dataStore
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.TranscriptionStub

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Lifecycle's AndroidViewModelFactory keeps the first Application in a static field, and Robolectric
 * gives every test a new one: forget the old one before an activity starts.
 */
fun forgetOldApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .apply { isAccessible = true }.set(null, null)

/** Starts MainActivity before each test, as the launcher does. */
fun mainActivityRule() = forgetOldApplication().let { createAndroidComposeRule<MainActivity>() }

/** Starts MainActivity now, for tests that set up settings or servers first. */
fun launchMainActivity(): ActivityScenario<MainActivity> = forgetOldApplication().let { ActivityScenario.launch(MainActivity::class.java) }

/** What SettingsRepository reads now. */
fun storedSettings(): Settings = runBlocking { SettingsRepository(app).flow.first() }

/** The DataStore outlives a test's application: every test starts from empty settings. */
fun resetSettings(setup: suspend SettingsRepository.() -> Unit = {}) = runBlocking {
    // Clearing and setup run in one runBlocking, so the block's writes always land on empty
    // preferences.
    app.dataStore.edit { it.clear() }
    SettingsRepository(app).setup()
}

/** A microphone that delivers a 440 Hz tone at real-time pace (Robolectric's reads never block). */
fun feedMicrophone() = ShadowAudioRecord.setSourceProvider {
    object : ShadowAudioRecord.AudioRecordSource {
        var t = 0
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInBytes / 2) {
                // 16-bit mono samples at 16000 per second with amplitude 8000; t keeps counting
                // across reads, so the wave runs on without a jump.
                val v = (8000 * sin(2 * Math.PI * 440 * t++ / 16000)).toInt()
                // Low byte first, then high byte: little-endian PCM.
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            // At 16000 samples of 2 bytes each, 32 bytes last one millisecond: a read of 3200
            // bytes sleeps 100 ms.
            Thread.sleep(sizeInBytes / 32L)
            return sizeInBytes
        }
    }
}

/** Waits for cond, meanwhile running what is posted to the main looper (compose's waitUntil leaves it paused). */
fun ComposeTestRule.await(timeoutMillis: Long = 15_000, cond: () -> Boolean) = waitUntil(timeoutMillis) {
    // Runs every task posted so far before each check, so work the app hands to the main thread
    // can make cond true.
    shadowOf(Looper.getMainLooper()).idle()
    cond()
}

/**
 * Leaves the settings tab and comes back, so that the screen is composed anew from the stored
 * settings: under the test rule a change that DataStore emits on an IO thread may not recompose the
 * open screen (on a device the collector runs on the main thread).
 */
fun ComposeTestRule.reopenSettings() {
    tab("Заметки").performClick()
    tab("Ещё").performClick()
}

/** The transcription stand-in with GroqClient pointed at it, a microphone, and the permission to use it. */
fun readyToDictate(): TranscriptionStub {
    feedMicrophone()
    // The granted permission lets the app's permission check pass without any dialog.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    return TranscriptionStub().also { System.setProperty("groq.url", it.url) }
}

/**
 * Counts matches instead of asserting, so nothing throws while waiting and any number of matching
 * nodes ends the wait; substring is passed through to the text match.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The record button: the one clickable node in the bottom bar without text. */
fun ComposeTestRule.recordButton(): SemanticsNodeInteraction =
    onNode(hasClickAction() and !hasSetTextAction() and !hasText("", substring = true))

/** A tab of the bottom bar: of the clickable nodes with that label (a chip may share it), the lowest. */
fun ComposeTestRule.tab(label: String) = byLabel(label) { tops -> tops.indices.maxBy { tops[it] } }

/** A filter chip: of the clickable nodes with that label (a tab may share it), the highest. */
fun ComposeTestRule.chip(label: String) = byLabel(label) { tops -> tops.indices.minBy { tops[it] } }

/**
 * Fetches each matching node's top edge in root coordinates and lets pick choose an index: a chip
 * at top 120 and a tab at top 1800 give 1 for tab and 0 for chip; with no match, maxBy and minBy
 * throw.
 */
private fun ComposeTestRule.byLabel(label: String, pick: (List<Float>) -> Int): SemanticsNodeInteraction {
    val all = onAllNodes(hasText(label) and hasClickAction())
    return all[pick(all.fetchSemanticsNodes().map { it.boundsInRoot.top })]
}
