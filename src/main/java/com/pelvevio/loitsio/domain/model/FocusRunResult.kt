/*
 * Carries the outcome of a run: completion flag, progress, earned XP and duration.
 */
package com.pelvevio.loitsio.domain.model

data class FocusRunResult(
    val runName: String,
    val wasCompleted: Boolean,
    val progress: Double,
    val earnedXp: Int,
    val runDurationMillis: Long,
    val targetTitle: String? = null,
    val description: String? = null
)
