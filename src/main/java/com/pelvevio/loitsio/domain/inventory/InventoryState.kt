/*
 * Immutable snapshot of the catalog, owned items and gem balance. isEquipped is false both for
 * unowned items and for owned ones that are not equipped.
 */
package com.pelvevio.loitsio.domain.inventory

data class InventoryState(
    val catalog: List<CatalogItem> = emptyList(),
    val ownedItems: Map<String, OwnedItem> = emptyMap(), // id -> details
    val gems: Int = 0
) {
    fun isOwned(itemId: String) = ownedItems.containsKey(itemId)
    fun isEquipped(itemId: String) = ownedItems[itemId]?.isEquipped == true
}
