/*
 * Derives statistics from open tasks and completed tasks in one calculate call. Completion
 * timestamps become local dates first; the calendar counts (today, week, month, last seven days,
 * busiest day, longest run) come from that date list. Totals, XP, gems, average priority and
 * category counts read the completed tasks directly, and overdue state compares due dates with the
 * current clock. No state is kept between calls.
 */
package com.pelvevio.loitsio.domain.stats

import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.util.DateFormatter
import java.time.LocalDate
import kotlin.math.max

class StatsEngine {
    fun calculate(
        tasks: List<Task>,
        completedTasks: List<Task>,
        firstDayOfWeek: Int = 1
    ): DerivedStats {
        val now = System.currentTimeMillis()
        val today = DateFormatter.today()
        val currentMonth = DateFormatter.startOfMonth(today)
        // 0 means the week starts on Sunday, anything else on Monday
        val firstDayValue = if (firstDayOfWeek == 0) 7 else 1
        // Steps back to the latest week start. For a Wednesday (3) with a Sunday start (7), (3 - 7
        // + 7) % 7 = 3 days back lands on Sunday. With a Monday start, (3 - 1 + 7) % 7 = 2 lands
        // on Monday. The + 7 keeps the left operand non-negative.
        val currentWeekStart = today.minusDays(((today.dayOfWeek.value - firstDayValue + 7) % 7).toLong())

        // Tasks without completedAt are dropped here, so the date-based counts can be lower than
        // totalCompleted, which uses the full list.
        val completionDates = completedTasks.mapNotNull { task ->
            task.completedAt?.let { DateFormatter.fromEpochMillis(it) }
        }

        val completedTodayCount = completionDates.count { it == today }
        val completedWeekCount = completionDates.count { it >= currentWeekStart }
        val completedMonthCount = completionDates.count { it >= currentMonth }
        val completedTotalCount = completedTasks.size
        // Subtracting 6 gives a seven-day window that includes today.
        val completedLast7DaysCount = completionDates.count { it >= today.minusDays(6L) }
        // This is null, not zero, when no completion has a date.
        val busiestCompletionDayCount = completionDates.groupingBy { it }.eachCount().values.maxOrNull()
        val longestDailyCompletionRun = calculateLongestDailyCompletionRun(completionDates)
        val totalXpHarvest = completedTasks.sumOf { it.earnedXp }
        val totalGemHarvest = completedTasks.sumOf { it.earnedGems }
        val overdueTasksCount = tasks.count { it.dueDate != null && it.dueDate < now }
        val recoveredOverdueTasksCount = completedTasks.count {
            it.completedAt != null && it.dueDate != null && it.completedAt > it.dueDate
        }
        // Finishing exactly at the due time counts as early, so this count and the recovered count
        // never overlap.
        val completedEarlyCount = completedTasks.count {
            it.completedAt != null && it.dueDate != null && it.completedAt <= it.dueDate
        }
        // The empty check avoids 0f / 0, which would give NaN.
        val averageCompletedPriority = if (completedTasks.isEmpty()) {
            0f
        } else {
            completedTasks.sumOf { it.priority }.toFloat() / completedTasks.size
        }
        val completedByCategory = completedTasks
            .groupBy { it.category }
            .mapValues { (_, categoryTasks) -> categoryTasks.size }

        return DerivedStats(
            completedToday = completedTodayCount,
            completedThisWeek = completedWeekCount,
            completedThisMonth = completedMonthCount,
            totalCompleted = completedTotalCount,
            completedLast7Days = completedLast7DaysCount,
            bestDayCount = busiestCompletionDayCount,
            longestRun = longestDailyCompletionRun,
            earnedXpHarvest = totalXpHarvest,
            earnedGemHarvest = totalGemHarvest,
            activeOverdueCount = overdueTasksCount,
            overdueRecoveryCount = recoveredOverdueTasksCount,
            earlyCompletionCount = completedEarlyCount,
            averagePriority = averageCompletedPriority,
            categoryCounts = completedByCategory
        )
    }

    private fun calculateLongestDailyCompletionRun(completionDates: List<LocalDate>): Int {
        // Duplicates are removed because two completions on one day would fail the next-day check
        // and reset the run to 1.
        val dates = completionDates.distinct().sorted()
        if (dates.isEmpty()) return 0

        var longestRun = 1
        var currentRun = 1
        var previousDate = dates.first()
        dates.drop(1).forEach { date ->
            currentRun = if (date == previousDate.plusDays(1L)) currentRun + 1 else 1
            longestRun = max(longestRun, currentRun)
            previousDate = date
        }
        return longestRun
    }
}
