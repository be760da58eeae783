/*
 * Updates a daily streak counter from completion timestamps. Dates are taken in the configured
 * zone, so day boundaries follow that zone.
 */
package com.pelvevio.loitsio.domain.streak

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class StreakEngine(private val zoneId: ZoneId = ZoneId.systemDefault()) {
    fun recordCompletion(
        currentDays: Int,
        lastCompletionAt: Long?,
        completionAt: Long,
        hasProtection: Boolean = false
    ): StreakProgress {
        val currentDate = localDate(completionAt)
        val lastDate = lastCompletionAt?.let(::localDate)
        // For example, last on the 10th and now the 12th adds one only with protection; otherwise
        // the streak restarts at 1. Larger gaps or earlier dates also restart it.
        val updatedDays = when {
            lastCompletionAt == null -> 1
            lastDate == currentDate -> currentDays
            lastDate?.plusDays(1) == currentDate -> currentDays + 1
            // protection lets the streak survive a single missed day
            hasProtection && lastDate?.plusDays(2) == currentDate -> currentDays + 1
            else -> 1
        }
        return StreakProgress(updatedDays, completionAt)
    }

    private fun localDate(timestampMillis: Long): LocalDate {
        return Instant.ofEpochMilli(timestampMillis).atZone(zoneId).toLocalDate()
    }
}
