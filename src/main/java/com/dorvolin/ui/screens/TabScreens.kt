/*
 * Composables for several tab destinations. The ideas screen reuses the shared notes screen after
 * switching the view model's filter to IDEAS. The calendar shows a centered placeholder title and
 * subtitle, and the "more" screen shows the settings screen.
 */
package com.dorvolin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvolin.ui.theme.VTPalette
import com.dorvolin.viewmodel.NotesFilter
import com.dorvolin.viewmodel.NotesViewModel

/** Идеи — та же лента, но сразу с фильтром IDEAS. */
@Composable
fun IdeasScreen(vm: NotesViewModel) {
    // SideEffect runs after each committed composition, so IDEAS is reapplied on every
    // recomposition; NotesScreen's first composition happens before this call runs.
    SideEffect { vm.setFilter(NotesFilter.IDEAS) }
    NotesScreen(vm)
}

/** Календарь — каркас. */
@Composable
fun CalendarScreen(vm: NotesViewModel) {
    Centered("Календарь", "В разработке. Здесь будет мини-календарь и заметки по дате.")
}

/** Ещё — пока как настройки. */
@Composable
fun MoreScreen() {
    SettingsScreen()
}

@Composable
private fun Centered(title: String, sub: String) {
    // Fills the available space inside 40dp padding and centers on both axes, placing the title
    // above the subtitle.
    Column(
        Modifier.fillMaxSize().padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = VTPalette.ink)
        Spacer(Modifier.height(8.dp))
        // The subtitle uses the lighter ink3 and body style so it reads as secondary to the title.
        Text(sub, color = VTPalette.ink3, style = MaterialTheme.typography.bodyMedium)
    }
}
