/*
 * Saves a changed timer through the view model and puts it into the list at the old version's
 * position.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.viewmodel.MainViewModel

internal suspend fun updateTaskTimerInList(
    vm: MainViewModel,
    timer: TaskTimerEntity,
    updatedTimer: TaskTimerEntity,
    localTimers: SnapshotStateList<TaskTimerEntity>,
) {
    vm.updateTaskTimer(updatedTimer)
    // The position is looked up from the old timer, so the list order stays the same.
    localTimers[localTimers.indexOf(timer)] = updatedTimer
}
