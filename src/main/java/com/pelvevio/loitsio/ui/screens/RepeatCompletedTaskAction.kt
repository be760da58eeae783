/*
 * Passes a task to the view model's repeat-completed-task call, so UI code can hold it as a plain
 * callback.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class RepeatCompletedTaskAction(
    private val viewModel: MainViewModel
) : (Task) -> Unit {
    override fun invoke(task: Task) {
        viewModel.repeatCompletedTask(task)
    }
}
