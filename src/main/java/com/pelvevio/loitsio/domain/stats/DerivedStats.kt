/*
 * Groups completion counts, earned harvest totals, overdue and early-completion counts, an average
 * priority and per-category counts as read-only properties. bestDayCount can be null, and callers
 * must handle that case.
 */
package com.pelvevio.loitsio.domain.stats

data class DerivedStats(
    val completedToday: Int,
    val completedThisWeek: Int,
    val completedThisMonth: Int,
    val totalCompleted: Int,
    val completedLast7Days: Int,
    val bestDayCount: Int?,
    val longestRun: Int,
    val earnedXpHarvest: Int,
    val earnedGemHarvest: Int,
    val activeOverdueCount: Int,
    val overdueRecoveryCount: Int,
    val earlyCompletionCount: Int,
    val averagePriority: Float,
    val categoryCounts: Map<String, Int>,
)
