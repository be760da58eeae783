/*
 * Record of one owned item. A newly created record is unequipped unless isEquipped is set.
 */
package com.pelvevio.loitsio.domain.inventory

data class OwnedItem(
    val itemId: String,
    val isEquipped: Boolean = false
)
