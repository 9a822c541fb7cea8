/*
 * Renders the notes list screen as one lazily laid out column fed by four flows on NotesViewModel:
 * the notes, per-filter counts, the selected filter and the search query. A header, the search
 * field, the filter chips and a date divider come first as fixed items, followed by one card per
 * note, or by an empty-state block when the list is empty. User input goes back only through
 * setSearch and setFilter, so the screen holds no note, query or filter state of its own and
 * redraws from whatever the view model emits. Private helpers at the end format timestamps with
 * the Russian month and weekday name arrays.
 */
package com.dorvolin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvolin.data.Note
import com.dorvolin.ui.theme.VTPalette
import com.dorvolin.viewmodel.NotesFilter
import com.dorvolin.viewmodel.NotesViewModel
import com.dorvolin.viewmodel.isToday

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Each collectAsState subscription triggers recomposition when its flow emits, so the list, chip
 * counts, highlighted chip and search text all follow the view model without local copies.
 */
@Composable
fun NotesScreen(vm: NotesViewModel) {
    val notes by vm.notes.collectAsState()
    val counts by vm.counts.collectAsState()
    val filter by vm.filter.collectAsState()
    val search by vm.search.collectAsState()

    // The large bottom content padding lets the last card or the empty view scroll up at least
    // 110dp clear of the screen's bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(VTPalette.bg),
        contentPadding = PaddingValues(top = 12.dp, bottom = 110.dp),
    ) {
        item { Header() }
        item { SearchBar(search, vm::setSearch) }
        item { FilterChipsRow(filter, counts, vm::setFilter) }
        // The divider reads the wall clock while the list content is built and shows the size of
        // the already filtered list, so it reads 0 when nothing matches.
        item { DateSectionHeader(System.currentTimeMillis(), notes.size) }
        // Keys come from note ids, so ids must be unique within one emission; Compose rejects
        // duplicate keys in a lazy list.
        items(notes, key = { it.id }) { NoteCard(it) }
        // The empty view is added after the date divider, so the divider still shows, with a count
        // of 0, above it.
        if (notes.isEmpty()) item { EmptyView() }
    }
}

@Composable
private fun Header() {
    // Calendar.getInstance uses the device's default time zone and locale, and MONTH is
    // zero-based, so it indexes ruMonths directly; for example, March gives index 2, the third
    // entry.
    val now = Calendar.getInstance()
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        Text(
            "Сегодня · ${now.get(Calendar.DAY_OF_MONTH)} ${ruMonths[now.get(Calendar.MONTH)]}",
            color = VTPalette.ink3, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Заметки", color = VTPalette.ink, style = MaterialTheme.typography.displayLarge.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.weight(1f))
            IconSquare(Icons.Outlined.Lightbulb, VTPalette.bgSunken, VTPalette.ink2)
            Spacer(Modifier.width(8.dp))
            IconSquare(Icons.Outlined.AutoAwesome, VTPalette.accentSoft, VTPalette.accent)
        }
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * A 40dp rounded tile with a 20dp tinted icon; the null content description keeps the icon silent
 * for accessibility services.
 */
@Composable
private fun IconSquare(icon: ImageVector, bg: Color, fg: Color) {
    Box(
        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(bg),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, modifier = Modifier.size(20.dp), tint = fg) }
}

@Composable
private fun SearchBar(value: String, onChange: (String) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(VTPalette.bgSunken)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Search, null, modifier = Modifier.size(18.dp), tint = VTPalette.ink3)
            Spacer(Modifier.width(10.dp))
            // Placeholder is drawn underneath the field while the query is empty
            Box(Modifier.weight(1f)) {
                if (value.isEmpty()) Text("Поиск по заметкам и тегам", color = VTPalette.ink3, style = MaterialTheme.typography.bodyLarge)
                // The field is controlled: typing only calls onChange, and the text shown is
                // whatever value comes back from the view model's search flow on the next
                // recomposition.
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    textStyle = TextStyle(color = VTPalette.ink, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(),
                    singleLine = true,
                    cursorBrush = SolidColor(VTPalette.accent),
                )
            }
        }
    }
}

@Composable
private fun FilterChipsRow(current: NotesFilter, counts: Map<NotesFilter, Int>, onChange: (NotesFilter) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A filter absent from the counts map is shown as 0, which hides its number badge, so a
        // partial map still renders all five chips.
        ChipBtn("Все", counts[NotesFilter.ALL] ?: 0, current == NotesFilter.ALL) { onChange(NotesFilter.ALL) }
        ChipBtn("Сегодня", counts[NotesFilter.TODAY] ?: 0, current == NotesFilter.TODAY) { onChange(NotesFilter.TODAY) }
        ChipBtn("С напоминанием", counts[NotesFilter.REMINDERS] ?: 0, current == NotesFilter.REMINDERS) { onChange(NotesFilter.REMINDERS) }
        ChipBtn("Просрочено", counts[NotesFilter.OVERDUE] ?: 0, current == NotesFilter.OVERDUE) { onChange(NotesFilter.OVERDUE) }
        ChipBtn("Идеи", counts[NotesFilter.IDEAS] ?: 0, current == NotesFilter.IDEAS) { onChange(NotesFilter.IDEAS) }
    }
}

@Composable
private fun ChipBtn(label: String, count: Int, active: Boolean, onClick: () -> Unit) {
    val bg = if (active) VTPalette.ink else VTPalette.bgSunken
    val fg = if (active) Color.White else VTPalette.ink2
    val countColor = if (active) Color.White.copy(alpha = 0.7f) else VTPalette.ink3
    // Clipping before clickable keeps the ripple inside the rounded shape, and padding after
    // clickable makes the whole padded chip the touch target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = fg, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium))
        // A zero count shows only the label, with no spacer and no number.
        if (count > 0) {
            Spacer(Modifier.width(6.dp))
            Text(count.toString(), color = countColor, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun DateSectionHeader(ms: Long, countLeft: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("Сегодня ", color = VTPalette.ink, style = MaterialTheme.typography.titleMedium)
            Text(fmtDateWord(ms), color = VTPalette.ink3, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.weight(1f))
        // The spacer and the 1dp line share the width left after the label and count in a 1:2
        // ratio; with 90dp left over, 30dp stays blank and the line takes 60dp.
        Box(modifier = Modifier.height(1.dp).weight(2f).background(VTPalette.line))
        Spacer(Modifier.width(10.dp))
        Text(countLeft.toString(), color = VTPalette.ink3, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun NoteCard(n: Note) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(VTPalette.bgElev)
            .border(1.dp, VTPalette.line, RoundedCornerShape(20.dp))
            .padding(18.dp)
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Status is matched as an exact string: three known values get their own dot
                // colour and any other value, including an unexpected spelling, falls back to the
                // warning colour.
                val dot = when (n.status) {
                    "OVERDUE" -> VTPalette.danger
                    "DONE" -> VTPalette.good
                    "IDEA" -> VTPalette.ink4
                    else -> VTPalette.warn
                }
                Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                Spacer(Modifier.width(10.dp))
                Text(fmtTime(n.createdAt), color = VTPalette.ink3, style = MaterialTheme.typography.bodyMedium)
                // The reminder pill and its separator dot appear only when remindAt is set, so
                // notes without a reminder show just the creation time.
                if (n.remindAt != null) {
                    Spacer(Modifier.width(10.dp))
                    Text("·", color = VTPalette.ink4, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(10.dp))
                    ReminderPill(n)
                }
                Spacer(Modifier.weight(1f))
                ChannelIcons(n.channels)
            }
            Spacer(Modifier.height(12.dp))
            Text(n.text, color = VTPalette.ink, style = MaterialTheme.typography.bodyLarge)
            if (n.tags.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Tags are one comma-separated string; pieces are trimmed and blanks dropped,
                    // so "work, ,home" shows "#work" and "#home", each followed by two spaces.
                    n.tags.split(",").map(String::trim).filter(String::isNotEmpty).forEach { t ->
                        Text("#$t  ", color = VTPalette.ink3, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

@Composable
private fun ReminderPill(n: Note) {
    val overdue = n.status == "OVERDUE"
    val color = if (overdue) VTPalette.danger else VTPalette.accentInk
    // ReminderPill is only called when remindAt is not null, so the 0L fallback only satisfies the
    // non-null type.
    val at = n.remindAt ?: 0L
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.NotificationsActive, null, modifier = Modifier.size(14.dp), tint = color)
        Spacer(Modifier.width(4.dp))
        // Overdue notes show a fixed word with no time; otherwise the text is the today word when
        // isToday accepts the timestamp, or the weekday and date from fmtDateWord, followed by the
        // HH:mm time.
        Text(
            if (overdue) "Просрочено" else "${if (isToday(at)) "Сегодня" else fmtDateWord(at)} · ${fmtTime(at)}",
            color = color,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun ChannelIcons(channelsStr: String) {
    // Channel names are trimmed and compared exactly and case-sensitively; unknown names are
    // ignored, and icons always appear in the fixed order toast, email, telegram, whatever order
    // the string lists them in.
    val ch = channelsStr.split(",").map(String::trim).toSet()
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        if ("toast" in ch) Icon(Icons.Outlined.Inbox, null, modifier = Modifier.size(18.dp), tint = VTPalette.ink3)
        if ("email" in ch) Icon(Icons.Outlined.Email, null, modifier = Modifier.size(18.dp), tint = VTPalette.ink3)
        if ("telegram" in ch) Icon(Icons.Outlined.Send, null, modifier = Modifier.size(18.dp), tint = VTPalette.accentInk)
    }
}

/**
 * Shown only when the filtered list is empty, centred with 40dp padding on every side.
 */
@Composable
private fun EmptyView() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Outlined.Inbox, null, modifier = Modifier.size(36.dp), tint = VTPalette.ink4)
        Spacer(Modifier.height(8.dp))
        Text("Нет заметок", color = VTPalette.ink2, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text("Зажми микрофон внизу и продиктуй", color = VTPalette.ink3,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center)
    }
}

/**
 * Month names in the genitive form used after a day number, ordered to match Calendar.MONTH values
 * 0 through 11.
 */
private val ruMonths = arrayOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря"
)
/**
 * Weekday names start with Sunday because Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY =
 * 7.
 */
private val ruWeekdays = arrayOf("воскресенье", "понедельник", "вторник", "среда", "четверг", "пятница", "суббота")

/**
 * A new SimpleDateFormat is made on each call, so no formatter instance is shared; it uses the
 * default locale and time zone and a 24-hour clock, giving for example "14:05".
 */
private fun fmtTime(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

private fun fmtDateWord(ms: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    val day = c.get(Calendar.DAY_OF_MONTH)
    val month = ruMonths[c.get(Calendar.MONTH)]
    // Subtracting 1 maps DAY_OF_WEEK onto the zero-based array: a Monday gives 2, hence index 1,
    // and the result reads like weekday, day and month.
    val wd = ruWeekdays[c.get(Calendar.DAY_OF_WEEK) - 1]
    return "$wd, $day $month"
}
