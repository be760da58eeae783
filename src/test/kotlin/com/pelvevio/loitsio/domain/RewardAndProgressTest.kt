/*
 * Covers several scoring engines: reward phases and caps, task sorting and validation, XP levels,
 * day streaks in a fixed zone, and chaos from overdue tasks. Times are plain epoch milliseconds
 * built from the hour and day constants. Unless told otherwise, the task helper gives priority 2,
 * creation at 0 and a due date of day 10.
 */
package com.pelvevio.loitsio.domain

import com.pelvevio.loitsio.domain.chaos.ChaosEngine
import com.pelvevio.loitsio.domain.model.ChaosLevel
import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.RewardPhase
import com.pelvevio.loitsio.domain.model.StreakState
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.progress.LevelEngine
import com.pelvevio.loitsio.domain.reward.RewardEngine
import com.pelvevio.loitsio.domain.streak.StreakEngine
import com.pelvevio.loitsio.domain.task.TaskSorter
import com.pelvevio.loitsio.domain.task.TaskValidationResult
import com.pelvevio.loitsio.domain.task.TaskValidator
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RewardAndProgressTest {
    private val hour = 3_600_000L
    private val day = 24 * hour
    private val rewards = RewardEngine()

    private fun task(id: String = "t", priority: Int = 2, createdAt: Long = 0L, due: Long? = 10 * day) =
        Task(id = id, title = id, createdAt = createdAt, dueDate = due, priority = priority)

    @Test
    fun rewardFollowsPhaseChaosAndStreak() {
        // Three hours before the day-10 due date.
        val nearDue = 10 * day - 3 * hour
        val peak = rewards.calculateReward(task(), nearDue, streakState = StreakState(30))
        assertEquals(RewardPhase.Peak, peak.phase)
        // At the Peak phase with StreakState(30), a priority-2 task earns 700 XP.
        assertEquals(700, peak.finalXp)
        // High chaos shrinks the bonuses and caps the reward at 1.7 × base.
        assertEquals(340, rewards.calculateReward(task(), nearDue, ChaosState(8), StreakState(30)).finalXp)

        val overdue = rewards.calculateReward(task(), 10 * day + 12 * hour)
        assertEquals(RewardPhase.OverdueDrop, overdue.phase)
        // Twelve hours overdue, the reward drops to 400.
        assertEquals(400, overdue.finalXp)
        assertEquals(RewardPhase.BuildUp, rewards.calculateReward(task(), day).phase)
        // Day 1 is still building up, while day 50, forty days overdue, has decayed.
        assertEquals(RewardPhase.Decay, rewards.calculateReward(task(), 50 * day).phase)
        val undated = rewards.calculateReward(task(priority = 1, due = null), 5 * day)
        // Without a due date the phase is Neutral, and priority 1 earns a plain 100.
        assertEquals(RewardPhase.Neutral to 100, undated.phase to undated.finalXp)
    }

    @Test(expected = IllegalStateException::class)
    fun rewardRejectsPriorityOutsideOneToThree() {
        // Priority 4 is outside 1 to 3 and is expected to throw IllegalStateException.
        rewards.calculateReward(task(priority = 4), 0L)
    }

    @Test
    fun sorterPutsHigherRewardFirstThenDatedBeforeUndated() {
        val low = task("low", priority = 1, due = null)
        val high = task("high", priority = 3, due = null)
        val dated = task("dated", priority = 1, due = 100 * day)
        val sorted = TaskSorter().sortByDefaultValue(listOf(low, dated, high), now = 0L)
        // The priority-3 task comes first even though it is undated; between the two priority-1
        // tasks, the dated one leads.
        assertEquals(listOf("high", "dated", "low"), sorted.map { it.id })
    }

    @Test
    fun validatorRejectsBlankTitleAndPriorityOutOfRange() {
        val validator = TaskValidator()
        // A whitespace-only title is invalid, not just an empty one.
        assertTrue(validator.validateTitle("  ") is TaskValidationResult.Invalid)
        assertEquals(TaskValidationResult.Valid, validator.validateTitle("Read"))
        assertEquals(TaskValidationResult.Valid, validator.validatePriority(3))
        assertTrue(validator.validatePriority(0) is TaskValidationResult.Invalid)
    }

    @Test
    fun levelComesFromXp() {
        val levels = LevelEngine()
        assertEquals(3, levels.levelForXp(2500))
        // 2,500 XP is level 3 and halfway through it, with level 3 starting at 2,000.
        assertEquals(0.5f, levels.progressForXp(2500))
        // Negative XP still gives level 1.
        assertEquals(1, levels.levelForXp(-50))
        assertEquals(2000, levels.xpForLevel(3))
    }

    @Test
    fun streakCountsDaysAndProtectionBridgesOneMissedDay() {
        // UTC fixes the day boundaries, so noon plus whole days lands on known calendar days.
        val streaks = StreakEngine(ZoneOffset.UTC)
        val noon = 12 * hour
        assertEquals(1, streaks.recordCompletion(0, null, noon).currentDays)
        // A second completion on the same day leaves the count at 4.
        assertEquals(4, streaks.recordCompletion(4, noon, noon + hour).currentDays)
        assertEquals(5, streaks.recordCompletion(4, noon, noon + day).currentDays)
        // Skipping one whole day resets the streak to 1 unless protection bridges it.
        assertEquals(1, streaks.recordCompletion(4, noon, noon + 2 * day).currentDays)
        assertEquals(5, streaks.recordCompletion(4, noon, noon + 2 * day, hasProtection = true).currentDays)
        // Two missed days reset the streak even with protection.
        assertEquals(1, streaks.recordCompletion(4, noon, noon + 3 * day, hasProtection = true).currentDays)
    }

    @Test
    fun chaosCountsOnlyOpenOverdueTasks() {
        val now = 20 * day
        val tasks = listOf(
            task("a", due = 14 * day),
            task("b", due = 14 * day),
            task("done", due = day).copy(completed = true),
            task("undated", due = null),
            task("future", due = 30 * day),
        )
        val state = ChaosEngine().calculateChaosState(tasks, now)
        // At day 20, a and b are each six days overdue, giving 12 days; the completed, undated and
        // future tasks are left out.
        assertEquals(2, state.overdueTaskCount)
        assertEquals(12.0, state.totalOverdueDays, 1e-9)
        assertEquals(ChaosLevel.Medium, state.level)
        assertEquals(0.4f, ChaosEngine().visualIntensity(state), 1e-6f)
        // Eight overdue tasks reach High from the count alone.
        assertEquals(ChaosLevel.High, ChaosState(overdueTaskCount = 8).level)
        assertEquals(ChaosLevel.None, ChaosEngine().calculateChaosState(emptyList(), now).level)
    }
}
