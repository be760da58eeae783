package com.pelvevio.loitsio.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.pelvevio.loitsio.domain.achievement.AchievementEngine
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import com.pelvevio.loitsio.util.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsScreenTest : ScreenTest() {
    @Test
    fun completionsShowInStatsPayAchievementsAndChallengesOnceAndHistoryRepeats() {
        val (app, vm) = startApp()
        val challenges = vm.state.value.dailyChallenges
        val before = vm.state.value
        val ids = listOf("Work" to "Write the report", "Work" to "File the taxes", "Home" to "Water the plants").map { (category, title) ->
            vm.addTask(title, 3, null, category = category)!!
        }
        settle { vm.taskRepository.tasks.value.map { it.id }.containsAll(ids) }
        ids.forEach { vm.completeTask(it, Offset.Zero) }
        settle { vm.completedTasks.value.size == 3 && "complete_1" in vm.state.value.unlockedAchievementIds }
        vm.recordFocusMinutes(25)
        assertTrue("focus_25" in vm.state.value.unlockedAchievementIds)
        val completed = vm.completedTasks.value

        // Each achievement and each finished challenge pays once, however many checks ran.
        val after = vm.state.value
        val unlocked = AchievementEngine().evaluate(completed, after.level, after.streak, after.maxBatchCount, totalFocusMinutes = after.totalFocusMinutes)
            .filter { it.id in after.unlockedAchievementIds - before.unlockedAchievementIds }
        assertEquals(challenges.map { it.id }, after.dailyChallenges.map { it.id })
        after.dailyChallenges.zip(challenges).forEach { (challenge, start) ->
            val progress = when (challenge.type) {
                DailyChallengeType.COMPLETE_TASKS, DailyChallengeType.COMPLETE_PRIORITY_TASKS -> 3
                DailyChallengeType.FOCUS_MINUTES -> 25
                else -> 0
            }
            assertEquals(minOf(start.currentValue + progress, challenge.targetValue), challenge.currentValue)
        }
        assertEquals(before.xp + completed.sumOf { it.earnedXp } + unlocked.sumOf { it.xpReward }, after.xp)
        val challengeGems = after.dailyChallenges.zip(challenges).filter { (now, start) -> now.isCompleted && !start.isCompleted }
            .sumOf { it.first.gemReward } + if (after.dailyChallenges.all { it.isCompleted } && !challenges.all { it.isCompleted }) 25 else 0
        assertEquals(before.gems + 3 + challengeGems + unlocked.sumOf { it.gemsReward }, after.gems)

        show {
            val state by vm.state.collectAsState()
            val done by vm.completedTasks.collectAsState()
            StatsTabContent(state, done, vm::repeatCompletedTask, SoundManager(app)) { _, _ -> }
        }
        val list = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        listOf("TODAY", "WEEK", "BEST DAY").forEach {
            list.performScrollToNode(hasText(it))
            rule.onNode(hasText(it) and hasText("3")).assertExists()
        }
        list.performScrollToNode(hasText("XP WON"))
        rule.onNode(hasText("XP WON") and hasText("${completed.sumOf { it.earnedXp }}")).assertExists()
        rule.onNode(hasText("LONGEST") and hasText("1d")).assertExists()
        list.performScrollToNode(hasText("WORK"))
        rule.onNode(hasText("WORK") and hasText("2")).assertExists()
        list.performScrollToNode(hasText("Water the plants"))
        rule.onNodeWithText("Water the plants").performClick()
        rule.onNodeWithText("REPEAT").performClick()
        settle { vm.taskRepository.tasks.value.any { it.title == "Water the plants" && !it.completed } }
        assertTrue(vm.completedTasks.value.size == 3)
    }
}
