/*
 * Starts the view model's timer restart in a coroutine on the caller's scope, so code that can't
 * suspend can trigger it and return at once.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun restartTimer(
    scope: CoroutineScope,
    viewModel: MainViewModel,
    timer: TaskTimerEntity,
    taskTimers: SnapshotStateList<TaskTimerEntity>
) {
    // The returned Job is discarded, so the restart can only be stopped by cancelling the scope.
    scope.launch { viewModel.restartTimer(timer, taskTimers) }
}
