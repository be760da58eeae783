/*
 * Wraps RuneGridViewModel.clear as a no-argument callback for use as a click handler.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class PanelAClear(private val viewModel: RuneGridViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clear()
    }
}
