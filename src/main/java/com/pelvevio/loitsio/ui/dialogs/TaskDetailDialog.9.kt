package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.ui.components.RespawnScheduleSelector

// Respawn switch and, while respawn is on, the schedule selector.
// Completed tasks show the settings read-only.
@Composable
private fun LazyItemScope.RespawnItem(
    respawnModeState: MutableState<TaskRespawnMode>,
    respawnIntervalDaysState: MutableIntState,
    isCompleted: Boolean,
    respawnState: MutableState<Boolean>,
) {
    // These delegates write straight into the caller's state holders, so every change here is
    // visible to the caller without a separate callback.
    var respawnEnabled by respawnState
    var respawnMode by respawnModeState
    var respawnIntervalDays by respawnIntervalDaysState

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text take the remaining width, which keeps the switch at the end
            // of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text("Respawn", color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Create this task again after it is completed",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
            // The callback returns early for completed tasks as well as the switch being disabled,
            // so respawnEnabled never changes once the task is completed, even if the callback
            // fires.
            Switch(
                checked = respawnEnabled,
                onCheckedChange = { enabled ->
                    if (isCompleted) return@Switch
                    respawnEnabled = enabled
                },
                enabled = !isCompleted,
            )
        }
        // Turning respawn off only hides the selector. respawnMode and respawnIntervalDays keep
        // their values and reappear when it is switched back on.
        if (respawnEnabled) {
            RespawnScheduleSelector(
                mode = respawnMode,
                intervalDays = respawnIntervalDays,
                onModeChange = { mode ->
                    respawnMode = mode
                },
                onIntervalDaysChange = { days ->
                    respawnIntervalDays = days
                },
                enabled = !isCompleted,
            )
        }
    }
}
