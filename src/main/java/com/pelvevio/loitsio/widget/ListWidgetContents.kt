/*
 * Builds the Glance contents of two list widgets. Each public entry picks a marker colour for
 * every item and passes its rows to a shared frame. The frame draws a cyan heading on a near-black
 * background, then either a grey empty message or a nested column of rows. Each row is a small
 * square marker, a one-line title that takes the spare width and, when the item has a time, that
 * time in the device's zone.
 */
package com.pelvevio.loitsio.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Open tasks in the order the widget loaded them, each marked in its priority's colour. */
@Composable
fun NextTasksWidgetContent(items: List<NextWidgetItem>) {
    // The empty flag is worked out before the row lambda, which runs only in the non-empty branch,
    // so an empty list never reaches forEach.
    WidgetList("NEXT TASKS", "No upcoming tasks", items.isEmpty()) {
        items.forEach { item ->
            // The same colours as the task cards: 1 blue, 2 purple, anything else gold.
            val marker = when (item.priority) {
                1 -> Color(0xFF00BFFF)
                2 -> Color(0xFF9B59FF)
                else -> Color(0xFFFFD700)
            }
            // A null due date leaves the row without its time text.
            WidgetListRow(marker, item.title, item.dueDate)
        }
    }
}

/** Tasks and device calendar events in time order; events keep their calendar's colour. */
@Composable
fun UnifiedCalendarWidgetContent(items: List<UnifiedWidgetItem>) {
    WidgetList("UPCOMING", "Nothing planned this week", items.isEmpty()) {
        items.forEach { item ->
            val marker = item.color?.let { Color(it) } ?: if (item.type == ItemType.TASK) Color.Cyan else Color.Gray
            WidgetListRow(marker, item.title, item.timeMillis)
        }
    }
}

/**
 * The shared frame for both list widgets: the heading, then either the empty text or the caller's
 * rows.
 */
@Composable
private fun WidgetList(title: String, emptyText: String, isEmpty: Boolean, rows: @Composable () -> Unit) {
    // The 0.9 alpha keeps the black background slightly see-through over the home screen.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f))
            .padding(8.dp)
    ) {
        // Each ColorProvider here takes the same colour for day and night, so the text does not
        // change with the system theme.
        Text(
            text = title,
            style = TextStyle(fontWeight = FontWeight.Bold, color = ColorProvider(Color.Cyan, Color.Cyan), fontSize = 11.sp),
            modifier = GlanceModifier.padding(bottom = 6.dp)
        )
        if (isEmpty) {
            Text(text = emptyText, style = TextStyle(color = ColorProvider(Color.Gray, Color.Gray), fontSize = 10.sp))
        } else {
            // Glance keeps at most ten children in a container, so the rows get their own.
            Column { rows() }
        }
    }
}

/**
 * Short weekday, day of month, short month name and 24-hour time. The names come from the default
 * locale, because no locale is passed.
 */
private val timeFormat = DateTimeFormatter.ofPattern("EEE d MMM HH:mm")

@Composable
private fun WidgetListRow(marker: Color, title: String, timeMillis: Long?) {
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty Box with a size and a background is enough to draw the 6dp square marker.
        Box(modifier = GlanceModifier.size(6.dp).background(marker)) {}
        // The default weight gives the title all width left over after the marker and time. With
        // maxLines = 1, a long title is cut rather than making the row taller.
        Text(
            text = title,
            modifier = GlanceModifier.defaultWeight().padding(horizontal = 6.dp),
            style = TextStyle(color = ColorProvider(Color.White, Color.White), fontSize = 12.sp),
            maxLines = 1
        )
        if (timeMillis != null) {
            // The zone is read at each render, so the same millis can show a different hour after
            // the device changes zone.
            Text(
                text = Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()).format(timeFormat),
                style = TextStyle(color = ColorProvider(Color.Gray, Color.Gray), fontSize = 9.sp)
            )
        }
    }
}
