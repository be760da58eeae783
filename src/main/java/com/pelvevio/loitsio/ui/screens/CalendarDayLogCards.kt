/*
 * Draws the calendar tab's day-log cards and the prompt that asks for calendar access. Every card
 * goes through DayLogCard, which draws the accent border and the selected look and handles tap and
 * long press. The small text buttons along each card's bottom are LogAction. A due-task card can
 * switch to an inline editor whose edits stay local until SAVE sends title, description and due
 * millis back through onSaveTask. Completed-task and device-event cards only forward their
 * actions. Times are read in the device's default zone.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.ui.components.PixelButton
import com.pelvevio.loitsio.util.DateFormatter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// The calendar tab's permission prompt and the three kinds of day-log card.

private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun CalendarPermissionPrompt(onRequestCalendarPermission: () -> Unit) {
    // The message takes the leftover width and the button keeps its natural size on the right.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Allow calendar access to see your device events here.",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 11.sp,
            modifier = Modifier.weight(1f)
        )
        // The prompt asks for nothing itself; the caller's callback runs the request.
        PixelButton(text = "ALLOW", onClick = onRequestCalendarPermission, color = Color.Cyan.copy(alpha = 0.35f))
    }
}

/** A due task. A long press selects it, and so does a tap while selection mode is on. */
@Composable
fun TaskCardV2(
    task: Task,
    onToggleComplete: (String) -> Unit,
    onRemoveFromCalendar: (Task) -> Unit,
    onDeleteTask: (Task) -> Unit,
    onSaveTask: (id: String, title: String, description: String, dueDate: Long?) -> Unit,
    isMultiSelectionEnabled: Boolean,
    selectedTaskIds: Set<String>,
    onSelectTask: (String) -> Unit
) {
    // The flag is keyed on the task id, so a card reused for another task starts out not editing.
    var isEditing by remember(task.id) { mutableStateOf(false) }
    // Gold marks due tasks, separate from the green of completed ones.
    DayLogCard(
        accent = Color(0xFFFFD700),
        isSelected = task.id in selectedTaskIds,
        onTap = { if (isMultiSelectionEnabled) onSelectTask(task.id) },
        onLongPress = { onSelectTask(task.id) }
    ) {
        // While editing, the editor replaces the whole card body, including the action row.
        if (isEditing) {
            TaskCardEditor(task, onCancel = { isEditing = false }) { title, description, dueDate ->
                onSaveTask(task.id, title, description, dueDate)
                // The editor closes right after onSaveTask returns; the card shows the saved text
                // once the caller supplies the updated task.
                isEditing = false
            }
        } else {
            Text(task.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Blank descriptions take no line, and longer ones are cut to two lines.
            if (task.description.isNotBlank()) {
                Text(task.description, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 2)
            }
            Row {
                // Delete uses a warm colour to set it apart from the cyan actions.
                LogAction("DONE") { onToggleComplete(task.id) }
                LogAction("EDIT") { isEditing = true }
                LogAction("UNDATE") { onRemoveFromCalendar(task) }
                LogAction("DELETE", Color(0xFFFF8A65)) { onDeleteTask(task) }
            }
        }
    }
}

/** Title, description and due day; the day buttons move the due date, keeping its time. */
@Composable
private fun TaskCardEditor(task: Task, onCancel: () -> Unit, onSave: (String, String, Long?) -> Unit) {
    // The fields start from the task and are remembered only while the editor is composed, so
    // reopening it starts again from the task.
    var title by remember { mutableStateOf(task.title) }
    var description by remember { mutableStateOf(task.description) }
    var dueDate by remember { mutableStateOf(task.dueDate) }
    val style = TextStyle(color = Color.White, fontSize = 12.sp)
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), textStyle = style, label = { Text("Title") })
    OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), textStyle = style, label = { Text("Description") })
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With no due date, the first shift counts from today.
        LogAction("-1 DAY") { dueDate = shiftDays(dueDate, -1) }
        // A null date shows "No date"; otherwise the millis are turned into a date and formatted.
        Text(
            text = dueDate?.let { DateFormatter.formatMedium(DateFormatter.fromEpochMillis(it)!!) } ?: "No date",
            color = Color.White,
            fontSize = 11.sp
        )
        LogAction("+1 DAY") { dueDate = shiftDays(dueDate, 1) }
    }
    Row {
        // SAVE sends the local values and leaves any checks to the caller.
        LogAction("SAVE") { onSave(title, description, dueDate) }
        LogAction("CANCEL", Color.Gray, onCancel)
    }
}

/**
 * The shift is made on a zoned date-time, so the wall-clock time stays the same. Across a
 * daylight-saving change one day can add 23 or 25 hours of millis rather than 24. A null date
 * starts from today's millis as DateFormatter gives them.
 */
private fun shiftDays(dueDate: Long?, days: Long): Long =
    Instant.ofEpochMilli(dueDate ?: DateFormatter.toEpochMillis(DateFormatter.today()))
        .atZone(ZoneId.systemDefault()).plusDays(days).toInstant().toEpochMilli()

/** A task completed on the selected day; a long press selects it. */
@Composable
fun CompletedTaskCard(
    task: Task,
    onUncomplete: (String) -> Unit,
    onDeleteTask: (String) -> Unit,
    isSelected: Boolean,
    onSelect: (String) -> Unit
) {
    // No tap handler is passed, so a tap does nothing and only a long press selects.
    DayLogCard(accent = Color(0xFF8DFF8A), isSelected = isSelected, onLongPress = { onSelect(task.id) }) {
        Text(
            task.title,
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
            textDecoration = TextDecoration.LineThrough
        )
        // Shows the rewards the task earned when it was completed.
        Text("+${task.earnedXp} XP  +${task.earnedGems} gems", color = Color(0xFF8DFF8A), fontSize = 10.sp)
        Row {
            // REOPEN and DELETE pass the id rather than the task.
            LogAction("REOPEN") { onUncomplete(task.id) }
            LogAction("DELETE", Color(0xFFFF8A65)) { onDeleteTask(task.id) }
        }
    }
}

/** A device calendar event: import it as a task, or edit it in the device calendar. */
@Composable
fun ExternalEventLogCard(
    event: ExternalCalendarEvent,
    onImport: (ExternalCalendarEvent) -> Unit,
    onEdit: (ExternalCalendarEvent) -> Unit
) {
    // The calendar's own colour is the accent, with purple as the fallback. isSelected is always
    // false and no long press is given, so these cards cannot be selected.
    DayLogCard(accent = event.calendarColor?.let { Color(it) } ?: Color(0xFFB388FF), isSelected = false) {
        Text(event.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // All-day events show "All day"; others show start and end, for example "09:00 - 10:30".
        val time = if (event.allDay) "All day" else listOf(event.startMillis, event.endMillis)
            .joinToString(" - ") { timeFormat.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())) }
        Text(
            text = listOf(time, event.location, event.calendarName).filter { it.isNotBlank() }.joinToString(" · "),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 10.sp
        )
        Row {
            LogAction("IMPORT") { onImport(event) }
            LogAction("EDIT") { onEdit(event) }
        }
    }
}

@Composable
private fun DayLogCard(
    accent: Color,
    isSelected: Boolean,
    onTap: () -> Unit = {},
    onLongPress: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The card draws its look from isSelected: background alpha 0.15 instead of 0.05 and a 2 dp
    // border instead of 1 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = if (isSelected) 0.15f else 0.05f), MaterialTheme.shapes.small)
            .border(if (isSelected) 2.dp else 1.dp, accent.copy(alpha = 0.6f), MaterialTheme.shapes.small)
            .combinedClickable(onLongClick = onLongPress, onClick = onTap)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content
    )
}

@Composable
private fun LogAction(label: String, color: Color = Color.Cyan, onClick: () -> Unit) {
    // A small clickable label used as a card button.
    Text(
        text = label,
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Black,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp)
    )
}
