/*
 * Checks StatsEngine on completions placed relative to the real current date, so the expectations
 * hold whatever day the test runs.
 */
package com.pelvevio.loitsio.domain

import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.stats.StatsEngine
import com.pelvevio.loitsio.util.DateFormatter
import org.junit.Assert.assertEquals
import org.junit.Test

class StatsEngineTest {
    /**
     * Twelve hours after the start that toEpochMillis gives for the date days back; a negative
     * value looks ahead.
     */
    private fun noonDaysAgo(days: Long) = DateFormatter.toEpochMillis(DateFormatter.today().minusDays(days)) + 12 * 3_600_000L

    private fun done(id: String, daysAgo: Long, priority: Int, category: String, due: Long?, xp: Int) =
        Task(id, id, createdAt = 0L, dueDate = due, priority = priority, category = category,
            completed = true, completedAt = noonDaysAgo(daysAgo), earnedXp = xp, earnedGems = 1)

    @Test
    fun statsCountDaysRunsAndCategories() {
        val completed = listOf(
            done("a", 0, 3, "Work", due = noonDaysAgo(1), xp = 300),
            done("b", 0, 1, "Work", due = noonDaysAgo(-1), xp = 100),
            done("c", 8, 2, "Home", due = null, xp = 200),
            done("d", 9, 2, "Home", due = null, xp = 200),
        )
        val open = listOf(Task("o", "Late", createdAt = 0L, dueDate = 1L, priority = 1))
        val stats = StatsEngine().calculate(open, completed)
        assertEquals(2, stats.completedToday)
        assertEquals(2, stats.completedThisWeek)
        // c and d, eight and nine days back, fall outside both week counts.
        assertEquals(2, stats.completedLast7Days)
        assertEquals(4, stats.totalCompleted)
        assertEquals(2, stats.bestDayCount)
        // The consecutive days nine and eight back make the longest run of 2, while today stands
        // alone.
        assertEquals(2, stats.longestRun)
        // 300 + 100 + 200 + 200 XP, and one gem each.
        assertEquals(800 to 4, stats.earnedXpHarvest to stats.earnedGemHarvest)
        // o is open and past due, a finished a day after its due date, and b finished a day before
        // its due date.
        assertEquals(Triple(1, 1, 1), Triple(stats.activeOverdueCount, stats.overdueRecoveryCount, stats.earlyCompletionCount))
        // Priorities 3, 1, 2 and 2 average 2.0.
        assertEquals(2.0f, stats.averagePriority)
        assertEquals(mapOf("Work" to 2, "Home" to 2), stats.categoryCounts)
        assertEquals(null, StatsEngine().calculate(emptyList(), emptyList()).bestDayCount)
    }
}
