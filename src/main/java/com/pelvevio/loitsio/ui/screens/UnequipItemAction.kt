/*
 * Forwards an item id to the view model's unequip call as a String callback.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class UnequipItemAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        viewModel.unequipItem(itemId)
    }
}
