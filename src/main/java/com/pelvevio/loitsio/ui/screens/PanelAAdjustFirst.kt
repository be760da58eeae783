/*
 * Adapts RuneGridViewModel.adjustFirst into an (Int) -> Unit callback and passes the delta on
 * unchanged.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class PanelAAdjustFirst(private val viewModel: RuneGridViewModel) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        viewModel.adjustFirst(delta)
    }
}
