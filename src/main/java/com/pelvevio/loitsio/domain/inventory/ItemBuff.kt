/*
 * Closed set of three item effects. Only XpBoost carries data: a multiplier and an optional
 * category.
 */
package com.pelvevio.loitsio.domain.inventory

sealed class ItemBuff {
    data class XpBoost(val multiplier: Float, val category: String? = null) : ItemBuff()
    data object StreakProtection : ItemBuff()
    data object ChaosDoubler : ItemBuff()
}
