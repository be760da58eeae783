/*
 * Drives the Tasks tab through the Compose test rule under Robolectric, on the fresh install that
 * FreshApp launches for each test. Each test seeds tasks through the activity's view model, then
 * acts only through the UI: dialogs, swipes, selection, search, undo, the logo and the quest
 * wizard. It checks the results in the view model's state, the task repository and WorkManager.
 * Because the view model works asynchronously, settle and letItRun are called between UI steps,
 * before anything is read back.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.work.WorkManager
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.domain.model.DailyChallenge
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.viewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Tasks tab from MainActivity: add, complete, respawn, search, select, undo, quick-add and the quest wizard. */
@RunWith(RobolectricTestRunner::class)
class TasksTabTest {
    /**
     * Order 0 makes this the outer rule, so the compose rule is in place before FreshApp, which is
     * built on it, starts the app.
     */
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)

    /** A fresh install with [titles] added, past the title screen, on the Tasks tab. */
    private fun openTasks(vararg titles: String, respawn: Boolean = false) = fresh.launch().also { scenario ->
        val vm = scenario.viewModel()
        // Every title is added with the same arguments, so the seeded tasks differ only by title
        // and by the shared respawn flag.
        titles.forEach { vm.addTask(it, 2, null, respawn = respawn) }
        // Waits until every title is in the state before the title screen is passed, so the
        // lookups by title later in a test find each task.
        settle { vm.state.value.tasks.map { it.task.title }.containsAll(titles.toList()) }
        fresh.tapToStart()
        fresh.click("Tasks")
    }


    /**
     * onNode needs exactly one match, so the tab must hold a single node that scrolls by index.
     * Scrolling brings an off-screen card into the tree before it is looked up by text.
     */
    private fun scrollGridTo(title: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))

    @Test
    fun addDialogRefusesAnEmptyTitleThenAddsTheTaskToTheList() {
        val vm = openTasks().viewModel()
        // More than one node carries this description; the first opens the add dialog.
        compose.onAllNodesWithContentDescription("Add Task").onFirst().performClick()
        // Confirming with the title still empty keeps the dialog open and shows the error instead.
        fresh.click("Add Task")
        compose.onNodeWithText("Task title cannot be empty.").assertExists()
        fresh.click("Cancel")
        compose.onAllNodesWithContentDescription("Add Task").onFirst().performClick()
        fresh.letItRun()
        // Reopening the dialog after Cancel shows no leftover error.
        compose.onNodeWithText("Task title cannot be empty.").assertDoesNotExist()

        compose.onNodeWithText("Quest title").performTextInput("Brew the potion")
        compose.onNodeWithText("Category").performTextReplacement("Alchemy")
        // This priority chip is what the priority 2 assertion below checks.
        compose.onNodeWithText("P2  200 XP").performScrollTo().performClick()
        compose.onNodeWithText("Tomorrow").performScrollTo().performClick()
        // Picking -30m gives a reminder offset of 30 × 60 × 1000 = 1,800,000 ms, as asserted
        // below.
        compose.onNodeWithText("-30m").performScrollTo().performClick()
        compose.onNodeWithText("Subtask 1").performScrollTo().performTextReplacement("Gather herbs")
        // The last toggleable node in the dialog is the one the respawn assertion below depends
        // on.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        fresh.click("Add Task")
        settle { vm.state.value.tasks.any { it.task.title == "Brew the potion" } }
        fresh.letItRun()

        val task = vm.state.value.tasks.first { it.task.title == "Brew the potion" }.task
        assertEquals(2, task.priority)
        assertEquals(endOfDayMillis(1), task.dueDate)
        assertEquals("Alchemy", task.category)
        assertEquals("Gather herbs", task.subtasks.first().title)
        assertEquals(30L * 60 * 1000, task.reminderOffsetMillis)
        assertTrue(task.respawn)
        // A saved reminder offset must leave work scheduled under the tag built from the new
        // task's id.
        assertTrue(WorkManager.getInstance(fresh.app).getWorkInfosByTag("task_reminder_${task.id}").get().isNotEmpty())
        // The dialog is gone once its "New Task" heading no longer exists.
        compose.onNodeWithText("New Task").assertDoesNotExist()
        scrollGridTo("Brew the potion")
        compose.onNodeWithText("Brew the potion").assertExists()
    }

    @Test
    fun swipingATaskDonePaysItsRewardAdvancesStreakAndChallengeAndItRespawns() {
        // Today's challenges: two done, and the third one completion short, so this one pays the mastery bonus.
        val challenges = listOf(
            DailyChallenge("tasks_3", "Complete 3 quests", DailyChallengeType.COMPLETE_TASKS, 3, currentValue = 2),
            DailyChallenge("focus_20", "Deep focus for 20 minutes", DailyChallengeType.FOCUS_MINUTES, 20, 20, isCompleted = true),
            DailyChallenge("recover_1", "Recover an overdue quest", DailyChallengeType.RECOVER_OVERDUE, 1, 1, isCompleted = true),
        )
        // Saved before launch, so the view model starts from these challenges; the settle after
        // launch waits until its state holds exactly this list.
        runBlocking { SettingsDataStore.getInstance(fresh.app).saveSettings(SettingsData(dailyChallenges = challenges, lastChallengesGeneratedAt = System.currentTimeMillis())) }
        val vm = openTasks("Brew the potion", respawn = true).viewModel()
        settle { vm.state.value.dailyChallenges == challenges }
        val before = vm.state.value
        val item = before.tasks.first { it.task.title == "Brew the potion" }
        scrollGridTo("Brew the potion")
        // The swipe starts at the card's left edge and ends two widths past its right edge, far
        // enough to complete the card.
        compose.onNodeWithText("Brew the potion").performTouchInput { swipeRight(left, right + width * 2) }
        val after = vm.state.value
        // The floating texts show the completion's own reward; challenges and achievements may add more.
        assertEquals(item.rewardXp, after.floatingXPAmount)
        assertTrue(after.xp >= before.xp + item.rewardXp)
        assertEquals(1, after.floatingGemAmount)
        assertTrue(after.gems >= before.gems + 1)
        // One for the completion, one for the mastery bonus.
        assertEquals(2, after.streak)
        // The quest-count challenge moves from 2 to its target of 3 and is marked completed.
        assertEquals(3 to true, after.dailyChallenges[0].let { it.currentValue to it.isCompleted })
        // Respawning adds a task with the same title under a new id.
        settle { vm.state.value.tasks.any { it.task.title == "Brew the potion" && it.task.id != item.task.id } }
        fresh.letItRun()
        scrollGridTo("Brew the potion")
        // A selected card asks to be swiped, and the swipe completes it.
        val respawned = vm.state.value.tasks.first { it.task.title == "Brew the potion" }.task.id
        // A tap on the clickable node inside the card selects it.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Brew the potion"))).performClick()
        fresh.letItRun()
        compose.onNodeWithText("SWIPE TO COMPLETE >>>").assertExists()
        compose.onNodeWithText("Brew the potion").performTouchInput { swipeRight(left, right + width * 2) }
        // Completing the respawned copy removes its id from the list.
        settle { vm.state.value.tasks.none { it.task.id == respawned } }
    }

    @Test
    fun searchNarrowsTheListThenTwoSelectedCompleteWithComboAndUndoBringsThemBack() {
        val vm = openTasks("Brew tea", "Brew coffee", "Sweep the floor").viewModel()
        // The tab's only text field is the search box. The lower-case "brew" still matches both
        // "Brew" titles.
        compose.onNode(hasSetTextAction()).performTextInput("brew")
        // The search filters the state's task list itself, not only what is drawn.
        settle { vm.state.value.tasks.size == 2 }
        fresh.letItRun()
        compose.onNodeWithText("SEARCH RESULTS").assertExists()
        compose.onNodeWithText("Sweep the floor").assertDoesNotExist()

        val before = vm.state.value
        listOf("Brew tea", "Brew coffee").forEach {
            compose.onNode(hasClickAction() and hasAnyAncestor(hasText(it))).performClick()
            fresh.letItRun()
        }
        compose.onNodeWithContentDescription("Complete Selected").performScrollTo().performClick()
        val after = vm.state.value
        // The combo adds a fifth for the second task.
        val combo = (before.tasks.sumOf { it.rewardXp } * 1.2f).toInt()
        assertEquals(combo, after.floatingXPAmount)
        assertTrue(after.xp >= before.xp + combo)
        // Both selected tasks count as one batch of two.
        assertEquals(2, after.maxBatchCount)
        settle { vm.state.value.tasks.isEmpty() }
        fresh.letItRun()

        // Achievements the completions unlocked may still pay meanwhile, so only the drop is checked.
        val xpBeforeUndo = vm.state.value.xp
        compose.onNodeWithContentDescription("Undo").performScrollTo().performClick()
        // Undo takes back XP, so the total drops even while achievement payouts may still land.
        assertTrue(vm.state.value.xp < xpBeforeUndo)
        // Both tasks come back.
        settle { vm.state.value.tasks.size == 2 }
        fresh.letItRun()
        compose.onNodeWithText("Brew tea").assertExists()
    }

    @Test
    fun longPressOnTheLogoQuickAddsAndTheQuestWizardCreatesATaskWithItsRewardSettings() {
        val scenario = fresh.launch()
        val vm = scenario.viewModel()
        fresh.tapToStart()
        // The quick-added task is named from the count before it: with 0 tasks it is "New Task 1".
        val count = vm.taskRepository.tasks.value.size
        compose.onNodeWithContentDescription("Loitsio Logo").performTouchInput { longClick() }
        settle { vm.taskRepository.tasks.value.any { it.title == "New Task ${count + 1}" } }
        fresh.letItRun()

        // A plain tap on the logo opens the quest wizard, where a long press adds a task at once.
        compose.onNodeWithContentDescription("Loitsio Logo").performClick()
        fresh.letItRun()
        compose.onNodeWithText("Quest title").performTextInput("Slay the dragon")
        fresh.click("Next")
        compose.onNodeWithText("P2  200 XP").performClick()
        compose.onNodeWithText("-15m").performScrollTo().performClick()
        // Only one toggleable node is on this step; it turns on the alarm asserted below.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        fresh.click("Next")
        fresh.click("Create Quest")
        settle { vm.taskRepository.tasks.value.any { it.title == "Slay the dragon" } }

        val quest = vm.taskRepository.tasks.value.first { it.title == "Slay the dragon" }
        assertEquals(2, quest.priority)
        // No due date is picked in the wizard, yet the quest is due at the end of tomorrow. Its
        // category "Quest" and its 3 subtasks also come from the wizard without any input.
        assertEquals(endOfDayMillis(1), quest.dueDate)
        assertEquals("Quest", quest.category)
        assertEquals(15L * 60 * 1000, quest.reminderOffsetMillis)
        assertTrue(quest.isAlarmEnabled)
        assertEquals(3, quest.subtasks.size)
        assertFalse(vm.state.value.isQuestWizardVisible)
        // Finishing the wizard closes it and counts one use.
        assertEquals(1, vm.state.value.questWizardUses)
    }
}
