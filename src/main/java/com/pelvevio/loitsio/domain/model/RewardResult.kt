/*
 * Carries a reward's base XP, its time, urgency, chaos and streak multipliers, its phase and the
 * final XP.
 */
package com.pelvevio.loitsio.domain.model

data class RewardResult(
    val baseXp: Int,
    val timeMultiplier: Double,
    val phase: RewardPhase = RewardPhase.Neutral,
    val urgencyBonusMultiplier: Double,
    val chaosMultiplier: Double,
    val streakBonusMultiplier: Double,
    val finalXp: Int
)
