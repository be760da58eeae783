/*
 * Deletes a timer through the view model, then drops that same timer from the in-memory list
 * without reloading.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.viewmodel.MainViewModel

internal suspend fun deleteTaskTimer(
    vm: MainViewModel,
    timer: TaskTimerEntity,
    localTimers: SnapshotStateList<TaskTimerEntity>,
) {
    vm.deleteTaskTimer(timer.id)
    localTimers.remove(timer)
}
