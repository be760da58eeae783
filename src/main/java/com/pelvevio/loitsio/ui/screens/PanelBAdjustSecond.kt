/*
 * Adapts RuneGridViewModel.adjustSecond into a file-private (Int) -> Unit callback and passes the
 * delta on unchanged.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

private class PanelBAdjustSecond(private val viewModel: RuneGridViewModel) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        viewModel.adjustSecond(delta)
    }
}
