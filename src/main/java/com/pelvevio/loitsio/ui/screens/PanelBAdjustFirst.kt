/*
 * Adapts RuneGridViewModel.adjustFirst into a file-private (Int) -> Unit callback and passes the
 * delta on unchanged.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

private class PanelBAdjustFirst(private val viewModel: RuneGridViewModel) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        viewModel.adjustFirst(delta)
    }
}
