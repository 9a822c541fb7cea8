package com.dorvolin

import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dorvolin.data.NotesDatabase
import com.dorvolin.overlay.OverlayService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    @get:Rule val compose = mainActivityRule()

    private fun flipSwitch(to: Boolean) {
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.await(5_000) { storedSettings().overlayEnabled == to }
        compose.reopenSettings()
    }

    @Test
    fun theSwitchStartsAndStopsTheServiceOrAsksForThePermission() {
        resetSettings()
        compose.tab("Ещё").performClick()
        ShadowSettings.setCanDrawOverlays(false)
        flipSwitch(true)
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals("package:com.dorvolin", asked.dataString)
        assertNull(shadowOf(app).nextStartedService)
        flipSwitch(false)

        ShadowSettings.setCanDrawOverlays(true)
        flipSwitch(true)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        flipSwitch(false)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.width / 2f, view.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theFloatingButtonRecordsTranscribesAndSaves() {
        val transcription = readyToDictate()
        resetSettings { setApiKey("gsk_test") }
        val controller = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        try {
            val svc = controller.get()
            assertEquals(OverlayService.NOTIFICATION_ID, shadowOf(svc).lastForegroundNotificationId)
            assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(OverlayService.CHANNEL))
            val wm = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java))
            val button = svc.button!!
            assertTrue(wm.views.contains(button))
            shadowOf(Looper.getMainLooper()).idle()

            tap(button)
            Thread.sleep(500)
            tap(button)
            val dao = NotesDatabase.get(app).noteDao()
            compose.await {
                runBlocking { dao.all().first() }.isNotEmpty()
            }
            assertTrue(runBlocking { dao.all().first() }.single().text.startsWith("Запись"))

            controller.destroy()
            assertTrue(!wm.views.contains(button))
        } finally {
            ShadowAudioRecord.clearSource()
            transcription.close()
        }
    }
}
