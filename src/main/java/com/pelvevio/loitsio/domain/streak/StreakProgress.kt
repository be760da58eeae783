/*
 * Holds the updated streak length and the completion time that produced it.
 */
package com.pelvevio.loitsio.domain.streak

data class StreakProgress(
    val currentDays: Int,
    val lastCompletionAt: Long
)
