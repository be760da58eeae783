/*
 * Four rarity tiers, each giving a display label and a Compose color built from an ARGB hex
 * literal.
 */
package com.pelvevio.loitsio.domain.inventory

import androidx.compose.ui.graphics.Color

enum class ItemRarity(val label: String, val color: Color) {
    COMMON("Common", Color.White),
    RARE("Rare", Color(0xFF00BFFF)), // Cyan
    EPIC("Epic", Color(0xFF9B59FF)),   // Purple
    LEGENDARY("Legendary", Color(0xFFFFD700)) // Gold
}
