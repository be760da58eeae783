/*
 * Wraps clearing the rune grid in the view model as a no-argument function object.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class ClearRuneGridAction(
    private val viewModel: RuneGridViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clear()
    }
}
