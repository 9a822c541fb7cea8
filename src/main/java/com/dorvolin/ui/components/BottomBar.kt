/*
 * Draws the app's bottom navigation bar: four text-and-icon tabs in a row, with a raised record
 * button over an empty slot in the middle. The caller owns both the selected tab and the recording
 * flag and passes them in. Taps are reported back through callbacks, and the caller recomposes
 * with the new values. The outer Box stacks the button on top of the row.
 */
package com.dorvolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.dorvolin.ui.theme.VTPalette

/**
 * Stateless: the highlighted tab comes only from current, and a tap on an already active tab still
 * calls onChange with that same tab.
 */
@Composable
fun BottomBar(
    current: NavTab,
    onChange: (NavTab) -> Unit,
    recording: Boolean,
    onToggleRecord: () -> Unit,
) {
    // Children of a Box draw in order, so the record button, placed after the Row, paints over it.
    Box(modifier = Modifier
        .fillMaxWidth()
        .background(VTPalette.bg)) {
        // Each tab has weight(1f), so the four tabs split whatever width the fixed 64dp spacer
        // leaves, and SpaceEvenly has no spare space left to spread.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .background(VTPalette.bg),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            TabItem(
                label = "Заметки", icon = Icons.Outlined.Inbox,
                active = current == NavTab.NOTES, onClick = { onChange(NavTab.NOTES) },
            )
            TabItem(
                label = "Идеи", icon = Icons.Outlined.AutoAwesome,
                active = current == NavTab.IDEAS, onClick = { onChange(NavTab.IDEAS) },
            )
            // middle FAB drawn later
            Spacer(Modifier.width(64.dp))
            TabItem(
                label = "Календарь", icon = Icons.Outlined.CalendarMonth,
                active = current == NavTab.CALENDAR, onClick = { onChange(NavTab.CALENDAR) },
            )
            TabItem(
                label = "Ещё", icon = Icons.Outlined.MoreHoriz,
                active = current == NavTab.MORE, onClick = { onChange(NavTab.MORE) },
            )
        }
        // Floating record button
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-12).dp),
        ) {
            // The button is 64dp wide, matching the spacer, and TopCenter puts it over that gap.
            // The -12dp offset lifts its top 12dp above the bar's top edge.
            RecordFab(recording = recording, onClick = onToggleRecord)
        }
    }
}

/**
 * Declared on RowScope so Modifier.weight is available. The whole column, including the icon and
 * the label, is the tap target.
 */
@Composable
private fun RowScope.TabItem(
    label: String, icon: ImageVector, active: Boolean, onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(top = 10.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The icon has no content description because the label Text below it already names the
        // tab.
        Icon(icon, contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (active) VTPalette.accent else VTPalette.ink3)
        Spacer(Modifier.height(2.dp))
        Text(
            label,
            color = if (active) VTPalette.accent else VTPalette.ink3,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The recording flag switches the colour from accent to danger and the icon from Mic to Stop. The
 * clip comes before background and clickable, so both the fill and the ripple stay inside the
 * rounded square.
 */
@Composable
fun RecordFab(recording: Boolean, onClick: () -> Unit) {
    val bg = if (recording) VTPalette.danger else VTPalette.accent
    val icon = if (recording) Icons.Outlined.Stop else Icons.Outlined.Mic
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(28.dp))
    }
}
