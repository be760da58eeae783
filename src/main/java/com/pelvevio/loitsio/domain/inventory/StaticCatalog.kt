/*
 * Holds the fixed shop catalog as one in-memory list of CatalogItem values, built when the object
 * is first accessed. Entries are grouped by category, and only the three utility entries carry an
 * ItemBuff. In the others, assetValue holds either a hex color or a named asset.
 */
package com.pelvevio.loitsio.domain.inventory

/**
 * As a Kotlin object this is one shared instance, and its list is read-only, so changing the
 * shop's offering means editing these entries.
 */
object StaticCatalog {
    /**
     * Entries that use positional arguments follow CatalogItem's order: id, name, description,
     * price, category, assetValue. All ids are distinct, which matters because ownership lookups
     * key on the id string. The amulet passes only 1.15f to XpBoost, so its category stays null.
     * Prices range from 25 to 1000, and two entries set unlockAchievementId.
     */
    val items = listOf(
        // Themes
        CatalogItem("theme_emerald", "Emerald Glow", "Rich green UI accents.", 25, ItemCategory.THEME, "#00C853", rarity = ItemRarity.COMMON),
        CatalogItem("theme_sunset", "Solar Flare", "Warm orange and red UI vibes.", 25, ItemCategory.THEME, "#FF6D00", rarity = ItemRarity.COMMON),
        CatalogItem("theme_amethyst", "Amethyst Deep", "Regal purple UI accents.", 200, ItemCategory.THEME, "#9B59FF", rarity = ItemRarity.EPIC, unlockAchievementId = "level_10"),
        
        // Effects
        CatalogItem("effect_glitch_plus", "Glitch+", "Enhanced chromatic aberration on completions.", 100, ItemCategory.EFFECT, "glitch_plus", rarity = ItemRarity.RARE),
        
        // Cosmetics
        CatalogItem("cosmetic_halo", "Angelic Halo", "A golden glow follows you.", 300, ItemCategory.COSMETIC, "#FFD700", rarity = ItemRarity.EPIC),
        CatalogItem("cosmetic_wings", "Pixel Wings", "Legendary aura of the explorer.", 1000, ItemCategory.COSMETIC, "#4DDCFF", rarity = ItemRarity.LEGENDARY, unlockAchievementId = "level_25"),
        
        // Utility / Buffs
        CatalogItem(
            id = "util_shield",
            name = "Shield of Persistence",
            description = "Protects your streak for 1 day if you miss a task.",
            price = 250,
            category = ItemCategory.UTILITY,
            assetValue = "shield",
            rarity = ItemRarity.RARE,
            buff = ItemBuff.StreakProtection
        ),
        CatalogItem(
            id = "util_amulet",
            name = "Amulet of Scholar",
            description = "Grants +15% XP for all tasks.",
            price = 400,
            category = ItemCategory.UTILITY,
            assetValue = "amulet",
            rarity = ItemRarity.EPIC,
            buff = ItemBuff.XpBoost(1.15f)
        ),
        CatalogItem(
            id = "util_chaos_ring",
            name = "Chaos Ring",
            description = "+50% XP rewards but double Chaos accumulation.",
            price = 600,
            category = ItemCategory.UTILITY,
            assetValue = "ring",
            rarity = ItemRarity.LEGENDARY,
            buff = ItemBuff.ChaosDoubler
        )
    )
}
