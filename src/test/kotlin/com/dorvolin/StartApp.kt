package com.dorvolin

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dorvolin.data.SettingsRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.SyncBackendStub
import stubs.TranscriptionStub

/**
 * The start command (README): boots MainActivity under Robolectric with the stand-ins in stubs/
 * running on 127.0.0.1, prints the text of the first screen and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val transcription = TranscriptionStub().also { System.setProperty("groq.url", it.url) }
    private val sync = SyncBackendStub().also { s -> runBlocking { SettingsRepository(app).setSyncUrl(s.url) } }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("transcription stand-in: ${transcription.url}\nsync stand-in: ${sync.url}\n--- screen ---")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n -> println(n.config[SemanticsProperties.Text].joinToString(" ")) }
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bmp)) }
        val out = File("target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- picture: ${out.absolutePath} (${bmp.width}x${bmp.height}) ---")
        transcription.close(); sync.close()
    }
}
