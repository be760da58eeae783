/*
 * Maps total XP to a 1-based level and the fraction of that level completed, at 1000 XP per level;
 * negative XP counts as zero.
 */
package com.pelvevio.loitsio.domain.progress

import kotlin.ranges.coerceAtLeast

class LevelEngine {
    fun levelForXp(totalXp: Int): Int {
        // Example: 2500 XP gives 2500 / 1000 = 2, plus 1, so level 3, with progress 500 / 1000 =
        // 0.5.
        return (totalXp.coerceAtLeast(0) / XP_PER_LEVEL) + 1
    }

    fun progressForXp(totalXp: Int): Float {
        val xpInCurrentLevel = totalXp.coerceAtLeast(0) % XP_PER_LEVEL
        return xpInCurrentLevel.toFloat() / XP_PER_LEVEL.toFloat()
    }

    fun xpForLevel(level: Int): Int {
        return (level - 1) * XP_PER_LEVEL
    }

    private companion object {
        const val XP_PER_LEVEL = 1000
    }
}
