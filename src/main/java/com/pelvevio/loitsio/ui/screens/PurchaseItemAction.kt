/*
 * Forwards an item id to the view model's purchase call as a String callback.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class PurchaseItemAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        viewModel.purchaseItem(itemId)
    }
}
