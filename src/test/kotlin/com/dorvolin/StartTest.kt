/*
 * Checks in Robolectric that MainActivity, started by the rule as a launcher start would, opens on
 * the notes tab with its filter chips, the other tabs, the search field and the empty-list
 * message.
 */
package com.dorvolin

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = mainActivityRule()

    @Test
    fun launcherShowsTheNotesTab() {
        // assertCountEquals fails if any further node ever shows this label, because only the
        // header and the tab are expected to carry it.
        compose.onAllNodesWithText("Заметки").assertCountEquals(2) // header and tab
        for (chip in listOf("Все", "С напоминанием", "Просрочено")) compose.onNodeWithText(chip).assertIsDisplayed()
        for (tab in listOf("Календарь", "Ещё")) compose.onNodeWithText(tab).assertIsDisplayed()
        compose.onNodeWithText("Поиск по заметкам и тегам").assertIsDisplayed()
        compose.onNodeWithText("Нет заметок").assertIsDisplayed()
    }
}
