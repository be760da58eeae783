/*
 * Renders a chip for each respawn mode, a caption describing the chosen mode, and a day-count
 * field only when the mode is custom. The selector keeps no state of its own. It shows the mode
 * and intervalDays that the caller passes in and reports taps and edits through the two callbacks,
 * so nothing changes on screen until the caller supplies new values. The enabled flag reaches
 * every chip and the field alike.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.domain.model.TaskRespawnMode

@Composable
fun RespawnScheduleSelector(
    mode: TaskRespawnMode,
    intervalDays: Int,
    onModeChange: (TaskRespawnMode) -> Unit,
    onIntervalDaysChange: (Int) -> Unit,
    enabled: Boolean = true,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Chips follow the enum's declaration order, and the chip matching mode is marked
            // selected; a new enum entry also needs a branch in displayName and description, whose
            // when expressions must be exhaustive.
            TaskRespawnMode.entries.forEach { option ->
                FilterChip(
                    selected = mode == option,
                    onClick = { onModeChange(option) },
                    label = { Text(option.displayName()) },
                    enabled = enabled,
                )
            }
        }
        Text(
            text = mode.description(intervalDays),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (mode == TaskRespawnMode.CUSTOM) {
            OutlinedTextField(
                value = intervalDays.coerceAtLeast(1).toString(),
                onValueChange = { value ->
                    // Keep only digits, at most three of them, and never go below one day
                    value.filter { it.isDigit() }.take(3).toIntOrNull()?.let {
                        // Typing "12a34" sends 123 and typing "0" sends 1. Clearing the field
                        // yields null, so no callback fires and the field redraws with the
                        // caller's current value.
                        onIntervalDaysChange(it.coerceAtLeast(1))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("Interval") },
                suffix = { Text("days") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
    }
}

private fun TaskRespawnMode.displayName(): String {
    return when (this) {
        TaskRespawnMode.IMMEDIATE -> "Immediate"
        TaskRespawnMode.DAILY -> "Daily"
        TaskRespawnMode.WEEKDAYS -> "Weekdays"
        TaskRespawnMode.WEEKLY -> "Weekly"
        TaskRespawnMode.MONTHLY -> "Monthly"
        TaskRespawnMode.CUSTOM -> "Custom"
    }
}

/**
 * For CUSTOM with intervalDays 0 or -5, the caption reads "Returns 1 days after completion."
 */
private fun TaskRespawnMode.description(intervalDays: Int): String {
    return when (this) {
        TaskRespawnMode.IMMEDIATE -> "Returns immediately after completion."
        TaskRespawnMode.DAILY -> "Returns one day after completion."
        TaskRespawnMode.WEEKDAYS -> "Returns on the next Monday-Friday day."
        TaskRespawnMode.WEEKLY -> "Returns one week after completion."
        TaskRespawnMode.MONTHLY -> "Returns one calendar month after completion."
        TaskRespawnMode.CUSTOM -> "Returns ${intervalDays.coerceAtLeast(1)} days after completion."
    }
}
