/*
 * Adds a numbered timer to a task through the view model, then reloads that task's timers into the
 * list.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.viewmodel.MainViewModel

internal suspend fun addTaskTimerAndReload(
    vm: MainViewModel,
    task: Task,
    localTimers: SnapshotStateList<TaskTimerEntity>,
) {
    // Three listed timers give the name "Tracker 4".
    val nextTimerName = "Tracker ${localTimers.size + 1}"
    vm.addTaskTimer(task.id, nextTimerName)
    localTimers.clear()
    localTimers.addAll(vm.loadTaskTimers(task.id))
}
