package com.dorvolin

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dorvolin.data.Note
import com.dorvolin.data.NotesDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val compose = mainActivityRule()

    private val day = 24 * 3600_000L
    private val now = System.currentTimeMillis()

    @Before
    fun notes() = runBlocking {
        val dao = NotesDatabase.get(app).noteDao()
        dao.insert(Note(text = "Купить молоко", createdAt = now, tags = "дом"))
        dao.insert(Note(text = "Позвонить врачу", createdAt = now - 2 * day, remindAt = now + 60_000,
            status = "OVERDUE", tags = "здоровье, звонки"))
        dao.insert(Note(text = "Приложение для рецептов", createdAt = now - 3 * day, status = "IDEA"))
        dao.insert(Note(text = "Сдать отчёт", createdAt = now - 4 * day, remindAt = now - 3 * day, status = "DONE"))
        compose.waitForText("Купить молоко")
    }

    private fun shown(vararg texts: String) {
        compose.waitForIdle()
        for (t in listOf("Купить молоко", "Позвонить врачу", "Приложение для рецептов", "Сдать отчёт"))
            compose.onAllNodesWithText(t).assertCountEquals(if (t in texts) 1 else 0)
    }

    @Test
    fun searchMatchesTextAndTagsIgnoringCase() {
        val search = compose.onNode(hasSetTextAction())
        search.performTextReplacement("МОЛОКО")
        shown("Купить молоко")
        search.performTextReplacement("звонки")
        shown("Позвонить врачу")
        search.performTextReplacement("")
        shown("Купить молоко", "Позвонить врачу", "Приложение для рецептов", "Сдать отчёт")
    }

    @Test
    fun chipsCountAndFilter() {
        // created or due today: 2; with a reminder: 2; overdue: 1; ideas: 1
        for ((label, count) in listOf("Все" to "4", "Сегодня" to "2", "С напоминанием" to "2", "Просрочено" to "1", "Идеи" to "1"))
            compose.chip(label).assert(hasText(count))
        compose.chip("Сегодня").performClick()
        shown("Купить молоко", "Позвонить врачу")
        compose.chip("С напоминанием").performClick()
        shown("Позвонить врачу", "Сдать отчёт")
        // "Сдать отчёт" was due three days ago: its reminder names that day, not today
        val due = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now - 3 * day))
        compose.onAllNodesWithText("· $due", substring = true).assertCountEquals(1)
        compose.onAllNodesWithText("Сегодня · $due").assertCountEquals(0)
        compose.chip("Просрочено").performClick()
        shown("Позвонить врачу")
    }

    @Test
    fun ideasTabShowsIdeasAndCalendarTabItsText() {
        compose.tab("Идеи").performClick()
        shown("Приложение для рецептов")
        compose.tab("Календарь").performClick()
        compose.onNodeWithText("В разработке", substring = true).assertExists()
        shown()
    }
}
