/*
 * Wraps the view model's gem-adding call as an Int callback for UI code.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

private class AddGemsAction(
    private val viewModel: MainViewModel
) : (Int) -> Unit {
    override fun invoke(amount: Int) {
        viewModel.addGems(amount)
    }
}
