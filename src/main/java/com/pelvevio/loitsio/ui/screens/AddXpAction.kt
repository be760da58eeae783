/*
 * Wraps the view model's XP-adding call as an Int callback for UI code.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

private class AddXpAction(
    private val viewModel: MainViewModel
) : (Int) -> Unit {
    override fun invoke(amount: Int) {
        viewModel.addXp(amount)
    }
}
