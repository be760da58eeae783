/*
 * Checks that completed quests appear in the Stats tab and that achievements and daily challenges
 * pay once, even across a relaunch. complete adds quests through the main view model and waits at
 * each stage, for challenges, stored tasks and recorded completions, so later counts are stable.
 * The second test computes the expected XP and gems from the state before and after and requires
 * both the live state and the settings saved in SettingsDataStore to match them.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.MainActivity
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.domain.achievement.AchievementEngine
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.viewModel
import com.pelvevio.loitsio.viewmodel.MainState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Stats tab, achievements and daily challenges from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)


    /** Adds the quests (title to category, priority 3, [due] for the first) and completes them. */
    private fun complete(scenario: ActivityScenario<MainActivity>, vararg quests: Pair<String, String>, due: Long? = null) {
        val vm = scenario.viewModel()
        // Waits for the day's challenges first, so the completions count toward them.
        settle { vm.state.value.dailyChallenges.isNotEmpty() }
        // Only the first quest gets the due time; !! requires every add to return an id.
        val ids = quests.mapIndexed { i, (title, category) -> vm.addTask(title, 3, if (i == 0) due else null, category = category)!! }
        // Completion starts only once every new task is in the repository.
        settle { vm.taskRepository.tasks.value.map { it.id }.containsAll(ids) }
        ids.forEach { vm.completeTask(it, Offset.Zero) }
        settle { vm.completedTasks.value.map { it.id }.containsAll(ids) }
    }

    @Test
    fun statsShowTheCompletionsAndAHistoryEntryRepeatsAsANewQuest() {
        val scenario = fresh.launch()
        complete(scenario, "Write the report" to "Work", "File the taxes" to "Work", "Water the plants" to "Home")
        val vm = scenario.viewModel()
        fresh.tapToStart()
        fresh.click("Stats")

        // The Stats list is the node with a vertical scroll range.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        listOf("TODAY", "WEEK", "BEST DAY").forEach {
            list.performScrollToNode(hasText(it))
            // Each figure must read 3, for the three quests completed today.
            compose.onNode(hasText(it) and hasText("3")).assertExists()
        }
        list.performScrollToNode(hasText("XP WON"))
        // XP WON must equal the sum of the completed quests' own earned XP.
        compose.onNode(hasText("XP WON") and hasText("${vm.completedTasks.value.sumOf { it.earnedXp }}")).assertExists()
        compose.onNode(hasText("LONGEST") and hasText("1d")).assertExists()
        list.performScrollToNode(hasText("WORK"))
        // Two of the three quests were in Work.
        compose.onNode(hasText("WORK") and hasText("2")).assertExists()
        list.performScrollToNode(hasText("Water the plants"))
        fresh.click("Water the plants")
        fresh.click("REPEAT")
        settle { vm.taskRepository.tasks.value.any { it.title == "Water the plants" && !it.completed } }
        // Repeating adds a new open task and leaves the three completions untouched.
        assertEquals(3, vm.completedTasks.value.size)
    }

    @Test
    fun achievementsAndDailyChallengesPayOnceAndHoldAcrossARelaunch() {
        val first = fresh.launch()
        val vm = first.viewModel()
        settle { vm.state.value.dailyChallenges.isNotEmpty() }
        val before = vm.state.value
        val challenges = before.dailyChallenges
        // Five priority-3 quests, the first overdue, and 45 focus minutes finish any day's challenges.
        complete(first, *Array(5) { "Quest $it" to "Work" }, due = System.currentTimeMillis() - 86_400_000)
        vm.recordFocusMinutes(45)

        // What the player is owed: the quests' own rewards, each challenge and the mastery bonus, each new achievement.
        fun owed(s: MainState): Pair<Int, Int> {
            val done = vm.completedTasks.value
            // Only achievements unlocked since before count, so ones held at launch are not paid
            // again.
            val unlocked = AchievementEngine().evaluate(done, s.level, s.streak, s.maxBatchCount).filter { it.id in s.unlockedAchievementIds - before.unlockedAchievementIds }
            return before.xp + done.sumOf { it.earnedXp } + unlocked.sumOf { it.xpReward } to
                before.gems + done.sumOf { it.earnedGems } + challenges.sumOf { it.gemReward } + 25 + unlocked.sumOf { it.gemsReward }
        }
        val store = SettingsDataStore.getInstance(fresh.app)
        // Waits until every challenge is done, the first-completion achievement is unlocked, the
        // totals equal owed, and the saved settings hold the same XP, gems and completed
        // challenges, so the relaunch reads final values.
        settle {
            val s = vm.state.value
            val saved = runBlocking { store.settingsFlow.first() }
            s.dailyChallenges.all { it.isCompleted } && "complete_1" in s.unlockedAchievementIds &&
                owed(s) == (s.xp to s.gems) && saved.xp == s.xp && saved.gems == s.gems && saved.dailyChallenges.all { it.isCompleted }
        }
        val paid = vm.state.value
        // Completing them does not replace the day's challenges.
        assertEquals(challenges.map { it.id }, paid.dailyChallenges.map { it.id })
        fresh.tapToStart()
        // The home screen shows all three challenges done.
        compose.onNodeWithText("3 / 3").assertExists()
        compose.onNodeWithText("MASTERY BONUS", substring = true).assertExists()
        first.close()

        // A second launch the same day keeps the day's challenges and pays nothing again.
        val again = fresh.launch().viewModel()
        // Waits until the saved settings and all five completions are loaded before comparing.
        settle { again.persistedSettingsLoaded && again.completedTasks.value.size == 5 }
        fresh.letItRun()
        val s = again.state.value
        // Same XP and gems as before closing, so nothing was paid twice.
        assertEquals(listOf(paid.xp, paid.gems), listOf(s.xp, s.gems))
        assertEquals(paid.unlockedAchievementIds, s.unlockedAchievementIds)
        assertEquals(paid.dailyChallenges, s.dailyChallenges)
    }
}
