/*
 * Forwards an item id to the view model's equip call as a String callback.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class EquipItemAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        viewModel.equipItem(itemId)
    }
}
