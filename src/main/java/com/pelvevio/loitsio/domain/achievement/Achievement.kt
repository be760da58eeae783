/*
 * Holds one achievement's unlock flag, progress toward a target, its path and optional XP and gem
 * rewards, which default to zero.
 */
package com.pelvevio.loitsio.domain.achievement

data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val unlocked: Boolean,
    val progress: Int,
    val target: Int,
    val path: AchievementPath,
    val xpReward: Int = 0,
    val gemsReward: Int = 0,
    val isSecret: Boolean = false,
)
