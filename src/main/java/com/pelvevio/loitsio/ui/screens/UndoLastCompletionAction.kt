/*
 * Exposes the view model's undo-last-completion call as a no-argument callback for UI code.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class UndoLastCompletionAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.undoLastCompletion()
    }
}
