/*
 * Renames a timer by saving a copy with the edited name; no local list is changed here.
 */
package com.pelvevio.loitsio.ui.dialogs

import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.viewmodel.MainViewModel

internal suspend fun renameTaskTimer(
    vm: MainViewModel,
    timer: TaskTimerEntity,
    editingName: String,
) {
    vm.updateTaskTimer(timer.copy(name = editingName))
}
