/*
 * Puts each emitted map of owned items into the view model's state as a whole replacement, so keys
 * missing from a newer map disappear.
 */
package com.pelvevio.loitsio.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OwnedItemsCollector(
    private val model: MainViewModel
) : FlowCollector<Map<String, com.pelvevio.loitsio.domain.inventory.OwnedItem>> {
        
            override suspend fun emit(updatedOwnedItems: Map<String, com.pelvevio.loitsio.domain.inventory.OwnedItem>) = model._state.update {
                it.copy(ownedItems = updatedOwnedItems)
            }
        
}
