/*
 * Fixed item groupings, each paired with a plural display label for its section.
 */
package com.pelvevio.loitsio.domain.inventory

enum class ItemCategory(val label: String) {
    THEME("Themes"),
    BACKGROUND("Backgrounds"),
    FRAME("Frames"),
    COSMETIC("Cosmetics"),
    EFFECT("Effects"),
    UTILITY("Utility")
}
