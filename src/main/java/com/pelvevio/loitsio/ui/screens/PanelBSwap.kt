/*
 * Wraps RuneGridViewModel.swap as a file-private no-argument callback for click handling.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

private class PanelBSwap(private val viewModel: RuneGridViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.swap()
    }
}
