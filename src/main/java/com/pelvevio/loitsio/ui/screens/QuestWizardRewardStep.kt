/*
 * Collects a quest's priority, due time, reminder offset, alarm switch and expiry in one stateless
 * Compose step: every value comes in as a parameter and every change goes out through a callback,
 * so the caller owns the state. QuestRewardStep draws the chips and keeps only four flags for
 * which dialog is open. It passes those flags and their setters to QuestDateTimePickers, which
 * shows a date dialog and then a time dialog for either field. Preset chips use endOfDayMillis for
 * their values and isSameDay to decide which one looks selected.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.ui.components.TimePickerDialog
import com.pelvevio.loitsio.util.DateFormatter
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Draws the priority, due, reminder and expiry sections. The reminder and alarm controls, and each
 * "Pick Time" chip, appear only while their matching timestamp is non-null. Timestamps are epoch
 * milliseconds, and null means "not set".
 */
@Composable
fun QuestRewardStep(
    priority: Int,
    onPriorityChange: (Int) -> Unit,
    dueDate: Long?,
    onDueDateChange: (Long?) -> Unit,
    expiresAt: Long?,
    onExpiresAtChange: (Long?) -> Unit,
    reminderOffsetMillis: Long?,
    onReminderOffsetChange: (Long?) -> Unit,
    isAlarmEnabled: Boolean,
    onAlarmToggle: (Boolean) -> Unit,
    onHaptic: (Long) -> Unit
) {
    // These four flags are local UI state only. Each one opens a single dialog in
    // QuestDateTimePickers, and each is cleared through the setter lambdas passed there.
    var isDatePickerVisible by remember { mutableStateOf(false) }
    var isTimePickerVisible by remember { mutableStateOf(false) }
    var isExpiresDatePickerVisible by remember { mutableStateOf(false) }
    var isExpiresTimePickerVisible by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Priority", color = Color.White, style = MaterialTheme.typography.titleMedium)
            // Offers three priorities, and each label shows its XP as the value times 100, so
            // priority 2 reads "P2  200 XP".
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (1..3).forEach { value ->
                    FilterChip(
                        selected = priority == value,
                        onClick = { onPriorityChange(value) },
                        label = { Text("P$value  ${value * 100} XP") }
                    )
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Due window", color = Color.White, style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clearing the due date also clears the reminder offset, because a reminder is
                // only meaningful relative to a due time and its chips disappear once dueDate is
                // null.
                QuestDueDateChip("None", dueDate == null) { 
                    onDueDateChange(null) 
                    onReminderOffsetChange(null)
                }
                // The preset chips store the end of the target local day (23:59:59.999). They are
                // highlighted by calendar day, not exact instant, so "Today" stays selected even
                // after the time is changed later the same day.
                QuestDueDateChip("Today", dueDate.isSameDay(endOfDayMillis(0))) { onDueDateChange(endOfDayMillis(0)) }
                QuestDueDateChip("Tomorrow", dueDate.isSameDay(endOfDayMillis(1))) { onDueDateChange(endOfDayMillis(1)) }
                QuestDueDateChip("3 Days", dueDate.isSameDay(endOfDayMillis(3))) { onDueDateChange(endOfDayMillis(3)) }
                QuestDueDateChip("1 Week", dueDate.isSameDay(endOfDayMillis(7))) { onDueDateChange(endOfDayMillis(7)) }
                // "Pick Date" is never shown as selected, even when the current date came from the
                // dialog.
                QuestDueDateChip("Pick Date", false) { onHaptic(25); isDatePickerVisible = true }
                if (dueDate != null) {
                    QuestDueDateChip("Pick Time", false) { onHaptic(25); isTimePickerVisible = true }
                }
            }
            if (dueDate != null) {
                // Formats the due time in the platform locale taken from the composition, for
                // example "Mar 5, 2024 at 18:30", with a 24-hour clock.
                val dateStr = SimpleDateFormat("MMM d, yyyy 'at' HH:mm", LocalLocale.current.platformLocale).format(Date(dueDate))
                Text(
                    text = "Due $dateStr",
                    color = Color(0xFFB0BEC5),
                    fontSize = 12.sp
                )
            }
        }
        if (dueDate != null) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Reminder", color = Color.White, style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each offset is in milliseconds before the due time, so "-15m" is 15 × 60 ×
                    // 1000 = 900,000 ms and "Due" is 0. The L suffix keeps the arithmetic in Long.
                    // Because "None" maps to null, the equality check on the next line also
                    // selects "None" when no offset is set.
                    listOf(
                        "None" to null,
                        "-60m" to 60L * 60 * 1000,
                        "-30m" to 30L * 60 * 1000,
                        "-15m" to 15L * 60 * 1000,
                        "Due" to 0L
                    ).forEach { (label, millis) ->
                        QuestDueDateChip(label, reminderOffsetMillis == millis) {
                            onHaptic(25)
                            onReminderOffsetChange(millis)
                        }
                    }
                }
                // The alarm switch sits inside the due-date block, so it cannot be changed while
                // no due date exists. The label mentions priority 1, but nothing in this
                // composable checks priority.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Alarm sound for Priority 1", color = Color.White, fontSize = 14.sp)
                    Switch(
                        checked = isAlarmEnabled,
                        onCheckedChange = { onHaptic(25); onAlarmToggle(it) },
                        colors = SwitchDefaults.colors(checkedThumbColor = Color.Cyan, checkedTrackColor = Color.Cyan.copy(alpha = 0.5f))
                    )
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Expiration (Auto-vanish)", color = Color.White, style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Unlike the due section, clearing expiry leaves the reminder offset untouched,
                // and there are no haptic calls on the None or Today chips.
                QuestDueDateChip("None", expiresAt == null) { onExpiresAtChange(null) }
                QuestDueDateChip("Today", expiresAt.isSameDay(endOfDayMillis(0))) { onExpiresAtChange(endOfDayMillis(0)) }
                QuestDueDateChip("Pick Date", false) { onHaptic(25); isExpiresDatePickerVisible = true }
                if (expiresAt != null) {
                    QuestDueDateChip("Pick Time", false) { onHaptic(25); isExpiresTimePickerVisible = true }
                }
            }
            if (expiresAt != null) {
                // This formats with the JVM default locale rather than the composition's locale,
                // so the two summary lines can differ if those locales differ.
                val dateStr = SimpleDateFormat("MMM d, yyyy 'at' HH:mm", Locale.getDefault()).format(Date(expiresAt))
                Text(
                    text = "Expires $dateStr",
                    color = Color(0xFFFF8A65),
                    fontSize = 12.sp
                )
            }
        }
    }

    // Called after the Column rather than inside it, so the dialogs take no space in the step's
    // layout. They read the same dueDate and expiresAt the chips use.
    QuestDateTimePickers(
        dueDate = dueDate,
        expiresAt = expiresAt,
        isDatePickerVisible = isDatePickerVisible,
        isTimePickerVisible = isTimePickerVisible,
        isExpiresDatePickerVisible = isExpiresDatePickerVisible,
        isExpiresTimePickerVisible = isExpiresTimePickerVisible,
        onDatePickerVisibilityChange = { isDatePickerVisible = it },
        onTimePickerVisibilityChange = { isTimePickerVisible = it },
        onExpiresDatePickerVisibilityChange = { isExpiresDatePickerVisible = it },
        onExpiresTimePickerVisibilityChange = { isExpiresTimePickerVisible = it },
        onDueDateChange = onDueDateChange,
        onExpiresAtChange = onExpiresAtChange,
        onHaptic = onHaptic
    )
}

/**
 * Runs a two-step edit for each timestamp. The date dialog's "Next" writes a value, closes itself
 * and opens the matching time dialog. "Set Time" then overwrites only the hour and minute.
 * Dismissing either dialog just clears its flag, and a value already written by "Next" is kept.
 */
@Composable
private fun QuestDateTimePickers(
    dueDate: Long?,
    expiresAt: Long?,
    isDatePickerVisible: Boolean,
    isTimePickerVisible: Boolean,
    isExpiresDatePickerVisible: Boolean,
    isExpiresTimePickerVisible: Boolean,
    onDatePickerVisibilityChange: (Boolean) -> Unit,
    onTimePickerVisibilityChange: (Boolean) -> Unit,
    onExpiresDatePickerVisibilityChange: (Boolean) -> Unit,
    onExpiresTimePickerVisibilityChange: (Boolean) -> Unit,
    onDueDateChange: (Long?) -> Unit,
    onExpiresAtChange: (Long?) -> Unit,
    onHaptic: (Long) -> Unit
) {
    if (isDatePickerVisible) {
        // With no due date yet, the date dialog starts on today's end-of-day value. The expiry
        // dialog starts on the current instant instead.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = DateFormatter.toDatePickerMillis(dueDate ?: endOfDayMillis(0)))
        DatePickerDialog(
            onDismissRequest = { onDatePickerVisibilityChange(false) },
            confirmButton = {
                TextButton(onClick = {
                    val selectedDate = datePickerState.selectedDateMillis ?: System.currentTimeMillis()
                    if (dueDate != null) {
                        // Keeps the existing local time of day so that changing only the date does
                        // not reset the time.
                        val currentDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(dueDate), ZoneId.systemDefault())
                        // Material's selectedDateMillis is read in UTC so that the picked calendar
                        // day is kept. Applying the old local time and converting back through the
                        // system zone means, for example, a due time of 18:30 and a picked day D
                        // give 18:30 local on D.
                        val newDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(selectedDate), ZoneOffset.UTC)
                            .withHour(currentDateTime.hour)
                            .withMinute(currentDateTime.minute)
                            .withSecond(currentDateTime.second)
                            .withNano(currentDateTime.nano)
                        onDueDateChange(newDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                    } else {
                        // With no previous value, the picked day becomes its local end of day. The
                        // toEpochMilli call on the next line drops the nanoseconds, so the result
                        // ends in .999 ms, the same as endOfDayMillis.
                        val endOfDay = LocalDateTime.ofInstant(Instant.ofEpochMilli(selectedDate), ZoneOffset.UTC)
                            .withHour(23).withMinute(59).withSecond(59).withNano(999999999)
                        onDueDateChange(endOfDay.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                    }
                    onDatePickerVisibilityChange(false)
                    onTimePickerVisibilityChange(true)
                }) { Text("Next") }
            },
            dismissButton = { TextButton(onClick = { onHaptic(20); onDatePickerVisibilityChange(false) }) { Text("Cancel") } }
        ) { DatePicker(state = datePickerState) }
    }

    if (isTimePickerVisible) {
        // Calendar.getInstance() starts at the current time in the default zone, so with no due
        // date the time dialog opens at the current hour and minute.
        val calendar = Calendar.getInstance()
        if (dueDate != null) calendar.timeInMillis = dueDate
        // The remembered state lives only while this dialog is in the composition, so reopening it
        // reads the hour and minute again from dueDate.
        val timePickerState = rememberTimePickerState(initialHour = calendar.get(Calendar.HOUR_OF_DAY), initialMinute = calendar.get(Calendar.MINUTE))
        // Confirming keeps the local date of the current due value (today if none) and sets
        // seconds and nanoseconds to zero. A Today preset at 23:59:59.999 set to 09:15 becomes
        // 09:15:00.000 on the same day.
        TimePickerDialog(
            onDismissRequest = { onTimePickerVisibilityChange(false) },
            confirmButton = {
                TextButton(onClick = {
                    val currentDue = dueDate ?: System.currentTimeMillis()
                    val dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentDue), ZoneId.systemDefault())
                        .withHour(timePickerState.hour)
                        .withMinute(timePickerState.minute)
                        .withSecond(0)
                        .withNano(0)
                    onDueDateChange(dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                    onTimePickerVisibilityChange(false)
                }) { Text("Set Time") }
            },
            dismissButton = { TextButton(onClick = { onHaptic(20); onTimePickerVisibilityChange(false) }) { Text("Cancel") } }
        ) { TimePicker(state = timePickerState) }
    }

    if (isExpiresDatePickerVisible) {
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = DateFormatter.toDatePickerMillis(expiresAt ?: System.currentTimeMillis()))
        DatePickerDialog(
            onDismissRequest = { onExpiresDatePickerVisibilityChange(false) },
            confirmButton = {
                TextButton(onClick = {
                    val selectedDate = datePickerState.selectedDateMillis ?: System.currentTimeMillis()
                    if (expiresAt != null) {
                        // Mirrors the due-date branch for expiry: the old local time is kept on
                        // the picked UTC day, or the picked day's local end of day is used when
                        // nothing was set.
                        val currentDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(expiresAt), ZoneId.systemDefault())
                        val newDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(selectedDate), ZoneOffset.UTC)
                            .withHour(currentDateTime.hour).withMinute(currentDateTime.minute).withSecond(currentDateTime.second).withNano(currentDateTime.nano)
                        onExpiresAtChange(newDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                    } else {
                        val endOfDay = LocalDateTime.ofInstant(Instant.ofEpochMilli(selectedDate), ZoneOffset.UTC)
                            .withHour(23).withMinute(59).withSecond(59).withNano(999999999)
                        onExpiresAtChange(endOfDay.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                    }
                    onExpiresDatePickerVisibilityChange(false)
                    onExpiresTimePickerVisibilityChange(true)
                }) { Text("Next") }
            },
            dismissButton = { TextButton(onClick = { onHaptic(20); onExpiresDatePickerVisibilityChange(false) }) { Text("Cancel") } }
        ) { DatePicker(state = datePickerState) }
    }

    // Mirrors the due time dialog: it starts from the expiry's hour and minute, or from the
    // current time when no expiry is set.
    if (isExpiresTimePickerVisible) {
        val calendar = Calendar.getInstance()
        if (expiresAt != null) calendar.timeInMillis = expiresAt
        val timePickerState = rememberTimePickerState(initialHour = calendar.get(Calendar.HOUR_OF_DAY), initialMinute = calendar.get(Calendar.MINUTE))
        TimePickerDialog(
            onDismissRequest = { onExpiresTimePickerVisibilityChange(false) },
            confirmButton = {
                TextButton(onClick = {
                    val currentExp = expiresAt ?: System.currentTimeMillis()
                    val dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentExp), ZoneId.systemDefault())
                        .withHour(timePickerState.hour).withMinute(timePickerState.minute).withSecond(0).withNano(0)
                    onExpiresAtChange(dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                    onExpiresTimePickerVisibilityChange(false)
                }) { Text("Set Time") }
            },
            dismissButton = { TextButton(onClick = { onHaptic(20); onExpiresTimePickerVisibilityChange(false) }) { Text("Cancel") } }
        ) { TimePicker(state = timePickerState) }
    }
}

/**
 * A FilterChip that shows only a text label, used for every preset, pick and reminder option in
 * this file.
 */
@Composable
private fun QuestDueDateChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/**
 * A null receiver never matches, so no day-based chip is highlighted while its value is unset.
 */
private fun Long?.isSameDay(other: Long): Boolean {
    if (this == null) return false
    // Compares yyyyMMdd strings in the default time zone, so 00:10 and 23:59:59.999 on the same
    // local day match, while 23:59 and 00:01 the next day do not.
    val fmt = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    return fmt.format(Date(this)) == fmt.format(Date(other))
}

/**
 * Returns the local end of day dayOffset days from today: 0 is today at 23:59:59.999 and 7 is a
 * week later. It is evaluated on each call, so the chips compute their values afresh at every
 * recomposition.
 */
fun endOfDayMillis(dayOffset: Int = 0): Long = LocalDate.now().plusDays(dayOffset.toLong())
    .atTime(23, 59, 59, 999_000_000)
    .atZone(ZoneId.systemDefault())
    .toInstant()
    .toEpochMilli()
