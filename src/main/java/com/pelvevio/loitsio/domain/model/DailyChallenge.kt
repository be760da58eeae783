/*
 * One challenge's goal, its progress toward targetValue, and a gem reward that defaults to 5.
 */
package com.pelvevio.loitsio.domain.model

data class DailyChallenge(
    val id: String,
    val description: String,
    val type: DailyChallengeType,
    val targetValue: Int,
    val currentValue: Int = 0,
    val isCompleted: Boolean = false,
    val gemReward: Int = 5
)
