package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelvevio.loitsio.R
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

// Confirm and dismiss buttons and the date and time picker contents of the task's due date and
// reminder pickers, plus small helpers that read and write the state those buttons share.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DatePickerDismissButton(
    isDatePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Dismiss buttons pass 20 to triggerHaptic and confirm buttons pass 25.
    TextButton(onClick = {
        triggerHaptic(20)
        setDatePickerVisible(isDatePickerVisible, false)
    }) { Text(stringResource(R.string.cancel)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.DatePickerContent(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerConfirmButton(
    dueDate: MutableState<Long?>,
    timePickerState: TimePickerState,
    isTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Keeps the calendar day of the current due date, or of now if none is set, and replaces only
    // the time of day with the picked hour and minute. Seconds and nanos are zeroed, so 09:41:37
    // with 14:05 picked becomes 14:05:00.000 on the same local day.
    TextButton(onClick = {
        triggerHaptic(25)
        val currentDue = getDueDate(dueDate) ?: System.currentTimeMillis()
        val dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentDue), ZoneId.systemDefault())
            .withHour(timePickerState.hour)
            .withMinute(timePickerState.minute)
            .withSecond(0)
            .withNano(0)
        setDueDate(
            dueDate,
            dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        )
        setTimePickerVisible(isTimePickerVisible, false)
    }) { Text(stringResource(R.string.done)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerDismissButton(
    isTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    TextButton(onClick = {
        triggerHaptic(20)
        setTimePickerVisible(isTimePickerVisible, false)
    }) { Text(stringResource(R.string.cancel)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerContent(timePickerState: TimePickerState) {
    TimePicker(state = timePickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReminderDateConfirmButton(
    reminderDate: MutableLongState,
    datePickerState: DatePickerState,
    isReminderDatePickerVisible: MutableState<Boolean>,
    isReminderActualTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Confirming the date only stores it and hands over to the time picker. The reminder itself is
    // created when the time is confirmed. With no date selected, the current instant is used.
    TextButton(onClick = {
        triggerHaptic(25)
        setReminderDate(reminderDate, datePickerState.selectedDateMillis ?: System.currentTimeMillis())
        setReminderDatePickerVisible(isReminderDatePickerVisible, false)
        setReminderActualTimePickerVisible(isReminderActualTimePickerVisible, true)
    }) { Text(stringResource(android.R.string.ok)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.ReminderDatePickerContent(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReminderTimeConfirmButton(
    reminderDate: MutableLongState,
    timePickerState: TimePickerState,
    reminderLabel: MutableState<String>,
    isAlarm: MutableState<Boolean>,
    reminders: androidx.compose.runtime.snapshots.SnapshotStateList<com.pelvevio.loitsio.domain.model.Reminder>,
    task: com.pelvevio.loitsio.domain.model.Task,
    isReminderTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Takes the day from reminderDate, applies the picked hour and minute with seconds zeroed, and
    // appends a new reminder for this task. A blank label is stored as null.
    TextButton(onClick = {
        triggerHaptic(25)
        val dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(getReminderDate(reminderDate)), ZoneId.systemDefault())
            .withHour(timePickerState.hour)
            .withMinute(timePickerState.minute)
            .withSecond(0)
            .withNano(0)
        reminders.add(
            com.pelvevio.loitsio.domain.model.Reminder(
                "",
                task.id,
                dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                getReminderLabel(reminderLabel).takeIf { it.isNotBlank() },
                getAlarm(isAlarm)
            )
        )
        setReminderTimePickerVisible(isReminderTimePickerVisible, false)
    }) { Text(stringResource(R.string.done)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReminderTimeDismissButton(
    isReminderTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    TextButton(onClick = {
        triggerHaptic(20)
        setReminderTimePickerVisible(isReminderTimePickerVisible, false)
    }) { Text(stringResource(R.string.cancel)) }
}

/**
 * These thin accessors read and write the shared picker state. Each state holder belongs to the
 * caller.
 */
private fun getReminderDate(reminderDate: MutableLongState) = reminderDate.longValue
private fun setReminderDate(reminderDate: MutableLongState, value: Long) { reminderDate.longValue = value }
private fun getReminderDatePickerVisible(isReminderDatePickerVisible: MutableState<Boolean>) = isReminderDatePickerVisible.value
private fun setReminderDatePickerVisible(isReminderDatePickerVisible: MutableState<Boolean>, value: Boolean) { isReminderDatePickerVisible.value = value }
private fun getReminderActualTimePickerVisible(isReminderActualTimePickerVisible: MutableState<Boolean>) = isReminderActualTimePickerVisible.value
private fun setReminderActualTimePickerVisible(isReminderActualTimePickerVisible: MutableState<Boolean>, value: Boolean) { isReminderActualTimePickerVisible.value = value }
private fun getReminderLabel(reminderLabel: MutableState<String>) = reminderLabel.value
private fun setReminderLabel(reminderLabel: MutableState<String>, value: String) { reminderLabel.value = value }
private fun getAlarm(isAlarm: MutableState<Boolean>) = isAlarm.value
private fun setAlarm(isAlarm: MutableState<Boolean>, value: Boolean) { isAlarm.value = value }
