/*
 * Exposes the view model's complete-selected-tasks call as a no-argument callback for UI code.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class CompleteSelectedTasksAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.completeSelectedTasks()
    }
}
