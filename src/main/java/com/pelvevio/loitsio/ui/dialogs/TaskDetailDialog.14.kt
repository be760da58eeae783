package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import kotlinx.coroutines.launch

// ── Helper Composables ────────────────────────────────────

@Composable
private fun timeSetButton(
    triggerHaptic: (Long) -> Unit,
    expiresAt: MutableState<Long?>,
    timePickerState: androidx.compose.material3.TimePickerState,
    isExpiresTimePickerVisible: MutableState<Boolean>,
) {
    // Keeps the calendar date of the current expiry and replaces only hour and minute, zeroing
    // seconds and nanos. With no expiry set, today's date is used. A local time that falls in a
    // daylight-saving gap is moved forward when converted back to millis.
    TextButton(
        onClick = {
            triggerHaptic(25L)
            // Combine current expiry date with selected time
            val currentExp = expiresAt.value ?: System.currentTimeMillis()
            val dateTime = java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(currentExp), java.time.ZoneId.systemDefault(),
            )
                .withHour(timePickerState.hour)
                .withMinute(timePickerState.minute)
                .withSecond(0)
                .withNano(0)
            expiresAt.value = dateTime.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
            isExpiresTimePickerVisible.value = false
        },
    ) { Text("Set Time", fontSize = 12.sp) }
}

@Composable
private fun cancelButton(
    triggerHaptic: (Long) -> Unit,
    isExpiresTimePickerVisible: MutableState<Boolean>,
) {
    // Closes the picker and leaves the expiry unchanged.
    TextButton(
        onClick = {
            triggerHaptic(20L)
            isExpiresTimePickerVisible.value = false
        },
    ) { Text("Cancel", fontSize = 12.sp) }
}

@Composable
private fun timePickerContent(timePickerState: androidx.compose.material3.TimePickerState) {
    TimePicker(
        state = timePickerState,
    )
}

private fun editedImageCallback(
    scope: kotlinx.coroutines.CoroutineScope,
    imageStore: com.pelvevio.loitsio.util.security.EncryptedTaskImageStore,
    image: TaskImageEntity,
    context: android.content.Context,
    taskImages: androidx.compose.runtime.snapshots.SnapshotStateList<TaskImageEntity>,
    editingImage: androidx.compose.runtime.MutableState<TaskImageEntity?>,
    edited: ByteArray,
) {
    // The save runs asynchronously, so this callback returns before the edited image is stored.
    scope.launch {
        saveEditedImage(
            edited = edited,
            imageStore = imageStore,
            image = image,
            context = context,
            taskImages = taskImages,
            editingImage = editingImage,
        )
    }
}

@Composable
private fun DueDateChip(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    androidx.compose.material3.FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = {
            Text(
                text = label,
                fontSize = 11.sp,
            )
        },
    )
}

// ── Date Utilities ────────────────────────────────────

private fun isSameDay(t1: Long, t2: Long, locale: java.util.Locale): Boolean {
    // Compares calendar days in the formatter's default time zone. A new formatter is built on
    // each call, so no instance is shared.
    val df = java.text.SimpleDateFormat("yyyyMMdd", locale)
    return df.format(java.util.Date(t1)) == df.format(java.util.Date(t2))
}

/** Returns end-of-day (23:59:59.999) millis for a given date offset. */
private fun endOfDayMillis(dayOffset: Int = 0): Long {
    // Both today's date and the conversion use the system default zone. For example, offset 1
    // gives tomorrow at 23:59:59.999 local time, and negative offsets count back.
    return java.time.LocalDate.now()
        .plusDays(dayOffset.toLong())
        .atTime(23, 59, 59, 999_000_000)
        .atZone(java.time.ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
}
