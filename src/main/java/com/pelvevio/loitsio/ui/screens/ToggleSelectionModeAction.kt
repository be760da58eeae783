/*
 * Exposes the view model's selection-mode toggle as a no-argument callback for UI code.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class ToggleSelectionModeAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSelectionMode()
    }
}
