/*
 * Describes one reward, with XP and gem amounts defaulting to zero.
 */
package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerReward(
    val id: Long,
    val kind: RuneBreakerRewardKind,
    val xp: Int = 0,
    val gems: Int = 0,
)
