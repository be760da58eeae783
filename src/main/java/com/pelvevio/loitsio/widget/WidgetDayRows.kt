/*
 * Draws the rows of the day card with regular Compose, not Glance. A task and an event each become
 * a marker colour, title, time text and optional detail text. A shared private row lays these out
 * as a round dot, a title column taking the spare width, and the time at the end.
 */
package com.pelvevio.loitsio.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.data.local.entities.TaskWithSubtasks
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val clock = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Shows 24-hour time in the zone the device has when the row is drawn.
 */
private fun timeOf(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(clock)

/** One task of the day card: its due time, title and how many subtasks are done. */
@Composable
fun TaskRow(task: TaskWithSubtasks) {
    val done = task.subtasks.count { it.completed }
    // A task with no due date gets an empty time text. Only tasks with subtasks get a detail line:
    // 2 of 3 done reads "2/3 subtasks".
    DayRow(Color.Cyan, task.task.title, task.task.dueDate?.let(::timeOf).orEmpty(),
        if (task.subtasks.isEmpty()) "" else "$done/${task.subtasks.size} subtasks")
}

/** One device calendar event of the day card, in its calendar's colour. */
@Composable
fun EventRow(event: ExternalCalendarEvent) {
    // All-day events show a fixed label instead of a start–end range, whose clock times would mean
    // nothing for them.
    val time = if (event.allDay) "All day" else "${timeOf(event.startMillis)}–${timeOf(event.endMillis)}"
    // The location is the detail line, so an event with an empty location shows only its title.
    DayRow(event.calendarColor?.let { Color(it) } ?: Color.Gray, event.title, time, event.location)
}

@Composable
private fun DayRow(marker: Color, title: String, time: String, detail: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(marker, CircleShape))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 14.sp)
            // An empty detail adds no second line, which keeps rows without details to one line of
            // text.
            if (detail.isNotEmpty()) Text(detail, color = Color.Gray, fontSize = 11.sp)
        }
        Text(time, color = Color.Gray, fontSize = 12.sp)
    }
}
