/*
 * Adapts RuneGridViewModel.adjustSecond into an (Int) -> Unit callback and passes the delta on
 * unchanged.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class PanelAAdjustSecond(private val viewModel: RuneGridViewModel) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        viewModel.adjustSecond(delta)
    }
}
