package com.dorvolin

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.dorvolin.viewmodel.NotesViewModel
import com.dorvolin.viewmodel.RecState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.TranscriptionStub

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    private val stub = TranscriptionStub()

    @get:Rule val compose = mainActivityRule()

    private val vm get() = ViewModelProvider(compose.activity)[NotesViewModel::class.java]

    @Before
    fun setUp() {
        System.setProperty("groq.url", stub.url)
        feedMicrophone()
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        stub.close()
    }

    private fun tapAndRecord() {
        compose.recordButton().performClick()
        compose.await(5_000) { vm.recState.value == RecState.RECORDING }
        Thread.sleep(600)
        compose.recordButton().performClick()
    }

    @Test
    fun tapTapSavesTheTranscriptAsANote() {
        resetSettings { setApiKey("gsk_test"); setLang("auto") }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapAndRecord()
        // "auto" sends no language; the stand-in answers with the WAV's length and what was sent
        compose.waitForText("с (whisper-large-v3-turbo)", substring = true)
        val note = vm.notes.value.single()
        assertTrue(note.text, Regex("Запись \\d\\.\\d с .*").matches(note.text) && !note.text.startsWith("Запись 0.0"))
        assertEquals(listOf("PENDING", "toast", "voice"), listOf(note.status, note.channels, note.source))
        assertEquals(RecState.IDLE, vm.recState.value)
    }

    @Test
    fun aRefusedKeyShowsTheServersMessageAndTheButtonWorksAgain() {
        resetSettings()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapAndRecord()
        compose.waitForText("Groq 401", substring = true)
        compose.waitForText("Invalid API Key", substring = true)
        assertEquals(RecState.ERROR, vm.recState.value)
        assertTrue(vm.notes.value.isEmpty())
        compose.recordButton().performClick()
        compose.await(5_000) { vm.recState.value == RecState.RECORDING && vm.lastError.value == null }
    }

    @Test
    fun aDeniedPermissionShowsItsSnackbar() {
        resetSettings { setApiKey("gsk_test") }
        compose.recordButton().performClick()
        compose.waitForIdle()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForText("Нужно разрешение на микрофон")
        assertEquals(RecState.IDLE, vm.recState.value)
    }
}
