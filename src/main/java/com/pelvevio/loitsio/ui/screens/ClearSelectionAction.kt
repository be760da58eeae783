/*
 * Exposes the view model's selection-clearing call as a no-argument callback for UI code.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class ClearSelectionAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSelection()
    }
}
