package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every button and the name field are disabled once the task is completed.
 */
@Composable
private fun LazyItemScope.timeTrackersItem(
    taskTimers: SnapshotStateList<TaskTimerEntity>,
    isCompleted: Boolean,
    scope: CoroutineScope,
    viewModel: MainViewModel,
    task: Task
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Time Trackers",
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            modifier = Modifier.weight(1f)
        )
        TextButton(
            onClick = {
                scope.launch {
                    val timers = viewModel.getTaskTimers(task.id).sortedBy { it.createdAt }
                    taskTimers.clear()
                    taskTimers.addAll(timers)
                }
            },
            enabled = !isCompleted
        ) {
            Text("+")
        }
    }
    // Each Timer Row
    taskTimers.forEach { timer ->
        // We use a local remember with the timer ID as key to handle renaming
        var timerName by remember(timer.id) { mutableStateOf(timer.name) }

        // Stored elapsed time plus the span since the timer was started, if running
        val elapsed = timer.elapsedMillis + if (timer.isRunning) {
            // A running timer with no startedAt falls back to now, so it adds 0 rather than
            // failing. This value is only recomputed when the row recomposes.
            System.currentTimeMillis() - (timer.startedAt ?: System.currentTimeMillis())
        } else {
            0L
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = timerName,
                onValueChange = { newName ->
                    timerName = newName
                    scope.launch {
                        viewModel.updateTimerName(newName, timer.id)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !isCompleted,
                singleLine = true
            )
            // Hours are not wrapped, so 100 hours or more prints three digits. Example: 3,725,000
            // ms gives 1 h, 62 % 60 = 2 min, 3725 % 60 = 5 s, shown as "01:02:05".
            Text(
                text = "%02d:%02d:%02d".format(
                    elapsed / 3600000L,
                    elapsed / 60000L % 60L,
                    elapsed / 1000L % 60L
                ),
                color = Color.Cyan,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            TextButton(onClick = {
                scope.launch {
                    if (timer.isRunning) {
                        viewModel.stopTimerForTask(elapsed, timer.id)
                    } else {
                        viewModel.startTimerForTask(timer.id)
                    }
                    // The list is reloaded after start or stop so isRunning, startedAt and the
                    // button label come from stored state. Sorting by createdAt keeps row order
                    // the same as the "+" reload.
                    val timers = viewModel.getTaskTimers(timer.taskId).sortedBy { it.createdAt }
                    taskTimers.clear()
                    taskTimers.addAll(timers)
                }
            }, enabled = !isCompleted) {
                Text(if (timer.isRunning) "Stop" else "Start")
            }
            TextButton(onClick = {
                scope.launch {
                    viewModel.deleteTimer(timer.id)
                    // Only the local entry is dropped, with no reload. remove matches by the
                    // entity's equality.
                    taskTimers.remove(timer)
                }
            }, enabled = !isCompleted) {
                Text("-")
            }
        }
    }
}
