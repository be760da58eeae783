package com.pelvevio.loitsio.domain.inventory

/**
 * One shop entry. Its id is the key used for owned items and for purchase calls.
 */
data class CatalogItem(
    val id: String,
    val name: String,
    val description: String,
    val price: Int,
    val category: ItemCategory,
    val assetValue: String, // resource name or color hex
    val iconResId: Int? = null, // for custom icons
    val rarity: ItemRarity = ItemRarity.COMMON,
    val unlockAchievementId: String? = null,
    val buff: ItemBuff? = null
)
