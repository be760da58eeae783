package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

/**
 * The label and alarm flag are written straight into the caller's state on every change, so
 * nothing here needs a separate save step.
 */
@ExperimentalMaterial3Api
@Composable
private fun TimePickerContent(
    timePickerState: TimePickerState,
    reminderLabel: MutableState<String>,
    isAlarm: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TimePicker(state = timePickerState)

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value = reminderLabel.value,
            onValueChange = { reminderLabel.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Reminder label") }
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = isAlarm.value,
                onCheckedChange = { isAlarm.value = it }
            )
            Text(
                text = "Alarm sound",
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}

@ExperimentalMaterial3Api
@Composable
private fun ExpiresDatePickerContent(datePickerState: DatePickerState, dialogScope: ColumnScope) {
    with(dialogScope) {
        DatePicker(state = datePickerState)
    }
}

@ExperimentalMaterial3Api
@Composable
private fun ExpiresDatePickerConfirmButton(
    triggerHaptic: (Long) -> Unit,
    datePickerState: DatePickerState,
    expiresAt: MutableState<Long?>,
    isExpiresDatePickerVisible: MutableState<Boolean>,
    isExpiresTimePickerVisible: MutableState<Boolean>
) {
    // A missing picker selection falls back to the current time, so confirming never leaves the
    // date unset.
    TextButton(
        onClick = {
            triggerHaptic(25L)
            val selectedDate = datePickerState.selectedDateMillis ?: System.currentTimeMillis()
            val currentExpiresAt = expiresAt.value
            if (currentExpiresAt != null) {
                // Date + time: update only the date portion, preserve existing time
                val currentDateTime = Instant
                    .ofEpochMilli(currentExpiresAt)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toLocalDateTime()
                val newDate = Instant
                    .ofEpochMilli(selectedDate)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toLocalDateTime()
                // Only the calendar date comes from the picker. For example, an existing expiry at
                // 14:30:15 moved to a picked day stays at 14:30:15 on that day.
                val combinedDateTime = newDate
                    .withHour(currentDateTime.hour)
                    .withMinute(currentDateTime.minute)
                    .withSecond(currentDateTime.second)
                    .withNano(currentDateTime.nano)
                // Converting back through the system zone keeps the chosen wall-clock time. If
                // that time falls in a daylight-saving gap, java.time moves it forward by the gap
                // length.
                val combinedMillis = combinedDateTime
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                expiresAt.value = combinedMillis
            } else {
                // No expiry set yet: set time to end of day
                val endOfDayDateTime = Instant
                    .ofEpochMilli(selectedDate)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toLocalDateTime()
                    .withHour(23)
                    .withMinute(59)
                    .withSecond(59)
                    .withNano(999999999)
                // toEpochMilli drops the sub-millisecond nanos, so the stored value ends at
                // 23:59:59.999.
                val endOfDayMillis = endOfDayDateTime
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                expiresAt.value = endOfDayMillis
            }
            isExpiresDatePickerVisible.value = false
            isExpiresTimePickerVisible.value = true
        }
    ) {
        // Confirming always closes the date picker and opens the time picker, so a date is never
        // saved without the time step following.
        Text("Next →")
    }
}

/**
 * Cancel only hides the date picker. expiresAt stays as it was and the time picker is not opened.
 */
@ExperimentalMaterial3Api
@Composable
private fun ExpiresDatePickerCancelButton(triggerHaptic: (Long) -> Unit, isExpiresDatePickerVisible: MutableState<Boolean>) {
    TextButton(
        onClick = {
            triggerHaptic(20L)
            isExpiresDatePickerVisible.value = false
        }
    ) {
        Text("Cancel")
    }
}
