package com.pelvevio.loitsio.data.local.entities

/**
 * Data class equality compares every field, so equip state affects equals.
 */
data class OwnedItemEntity(
    val itemId: String,
    val isEquipped: Boolean,
    val purchasedAt: Long
)
