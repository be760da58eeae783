/*
 * Pairs the XP and gems earned for completing a single task.
 */
package com.pelvevio.loitsio.domain.repository

data class CompletionReward(
    val earnedXp: Int,
    val earnedGems: Int,
)
