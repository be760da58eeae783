/*
 * Checks daily challenge generation, day gating and capped progress, the JSON codec for challenge
 * lists, and achievement evaluation against the shop catalog's unlock locks.
 */
package com.pelvevio.loitsio.domain

import com.pelvevio.loitsio.data.codec.DailyChallengeCodec
import com.pelvevio.loitsio.domain.achievement.AchievementEngine
import com.pelvevio.loitsio.domain.inventory.StaticCatalog
import com.pelvevio.loitsio.domain.model.DailyChallenge
import com.pelvevio.loitsio.domain.model.DailyChallengeEngine
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import com.pelvevio.loitsio.domain.model.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChallengesAndAchievementsTest {
    private val challenges = DailyChallengeEngine()

    @Test
    fun dailyChallengesAreGeneratedOncePerDayAndProgressCaps() {
        val set = challenges.generate()
        // A set holds three challenges with distinct ids, listed from lowest to highest gem
        // reward.
        assertEquals(3, set.map { it.id }.distinct().size)
        assertEquals(set.sortedBy { it.gemReward }, set)
        assertTrue(challenges.shouldGenerate(0L))
        // shouldGenerate is false for the current time but true for 0 and for two days back, so it
        // turns on whether the given time falls on an earlier day.
        assertFalse(challenges.shouldGenerate(System.currentTimeMillis()))
        assertTrue(challenges.shouldGenerate(System.currentTimeMillis() - 2 * 86_400_000L))

        val focus = DailyChallenge("focus_20", "Focus", DailyChallengeType.FOCUS_MINUTES, 20, currentValue = 18)
        val tasks = DailyChallenge("tasks_3", "Tasks", DailyChallengeType.COMPLETE_TASKS, 3)
        val updated = challenges.updateProgress(listOf(focus, tasks), DailyChallengeType.FOCUS_MINUTES, 5)
        // 18 + 5 would make 23, but the value is capped at the goal of 20 and marks completion;
        // the task challenge has another type and stays unchanged.
        assertEquals(listOf(focus.copy(currentValue = 20, isCompleted = true), tasks), updated)
        // A completed challenge no longer moves, and the codec keeps every field.
        assertEquals(updated, challenges.updateProgress(updated, DailyChallengeType.FOCUS_MINUTES, 5))
        assertEquals(updated, DailyChallengeCodec.fromJson(DailyChallengeCodec.toJson(updated)))
        // An entry missing the other fields is dropped rather than failing the whole list.
        assertEquals(emptyList<DailyChallenge>(), DailyChallengeCodec.fromJson("[{\"id\":\"x\"}]"))
    }

    @Test
    fun achievementsUnlockFromCountsAndEveryShopLockNamesOne() {
        // The task is completed at 5,000, before its due date of 10,000, with priority 3, so it
        // counts for the priority-3 achievement but not for overdue recovery.
        val done = Task("a", "Ship", createdAt = 0L, dueDate = 10_000L, priority = 3, completed = true, completedAt = 5_000L)
        val byId = AchievementEngine()
            .evaluate(listOf(done), level = 10, streakDays = 3, totalFocusMinutes = 30, noteCount = 0)
            .associateBy { it.id }
        listOf("complete_1", "level_10", "streak_3", "first_priority_3", "focus_25")
            .forEach { assertTrue(it, byId.getValue(it).unlocked) }
        listOf("complete_10", "level_25", "note_1", "first_overdue_recovery")
            .forEach { assertFalse(it, byId.getValue(it).unlocked) }
        // Progress toward level_25 is the current level, 10.
        assertEquals(10, byId.getValue("level_25").progress)
        // Every lock in the catalog must name an achievement the engine evaluates.
        StaticCatalog.items.mapNotNull { it.unlockAchievementId }
            .forEach { assertTrue("shop lock $it", it in byId) }
    }
}
