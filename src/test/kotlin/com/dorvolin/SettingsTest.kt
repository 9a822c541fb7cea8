package com.dorvolin

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openSettings() = launchMainActivity().also {
        compose.tab("Ещё").performClick()
        compose.waitForText("Настройки")
    }

    @Test
    fun editsAreStoredAndShownAfterARestart() {
        resetSettings()
        openSettings().use {
            // one field after the other, each once its value is stored and shown, as a person types
            for ((i, v) in listOf("gsk_secret", "whisper-large-v3", "en", "09:30").withIndex()) {
                compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)
                compose.await(5_000) { storedSettings().toString().contains("=$v,") }
                compose.reopenSettings()
                compose.waitForText(if (i == 0) "\u2022".repeat(v.length) else v)
            }
            val s = storedSettings()
            assertEquals(listOf("gsk_secret", "whisper-large-v3", "en", "09:30"), listOf(s.apiKey, s.model, s.language, s.defaultTime))
        }
        openSettings().use {
            for (v in listOf("whisper-large-v3", "en", "09:30")) compose.onNode(hasSetTextAction() and hasText(v)).assertExists()
        }
    }

    @Test
    fun quickTypingKeepsEveryCharacter() {
        resetSettings()
        openSettings().use {
            val language = compose.onAllNodes(hasSetTextAction())[2]
            language.performTextClearance()
            for (c in "auto") language.performTextInput(c.toString()) // faster than DataStore echoes it
            language.assert(hasText("auto"))
            compose.await(5_000) { storedSettings().language == "auto" }
        }
    }

    @Test
    fun theKeyIsHiddenUntilShown() {
        resetSettings { setApiKey("gsk_secret") }
        openSettings().use {
            compose.waitForText("\u2022".repeat(10)) // the stored key, masked
            compose.onAllNodesWithText("gsk_secret").fetchSemanticsNodes().let { assertEquals(0, it.size) }
            compose.onNodeWithText("Показать ключ").performScrollTo().performClick()
            compose.waitForText("gsk_secret")
            compose.onNodeWithText("Скрыть ключ").performClick()
            compose.await(5_000) { compose.onAllNodesWithText("gsk_secret").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Показать ключ").assertExists()
        }
    }
}
