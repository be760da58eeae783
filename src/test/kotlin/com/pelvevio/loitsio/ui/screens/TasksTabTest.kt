package com.pelvevio.loitsio.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import com.pelvevio.loitsio.ui.components.MainTopBar
import com.pelvevio.loitsio.ui.dialogs.AddTaskDialog
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainTab
import com.pelvevio.loitsio.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Tasks tab as MainScreen joins it: the top bar above the grid, the add dialog over both. */
@RunWith(RobolectricTestRunner::class)
class TasksTabTest : ScreenTest() {

    private fun showTasks(app: Application, vm: MainViewModel) = show {
        val state by vm.state.collectAsState()
        val completed by vm.completedTasks.collectAsState()
        Column {
            MainTopBar(
                state, UndoLastCompletionAction(vm), { vm.toggleSettings(true) }, CompleteSelectedTasksAction(vm),
                { state.selectedTaskIds.firstOrNull()?.let(vm::showTaskDetail) }, ClearSelectionAction(vm),
                ToggleSelectionModeAction(vm), SetSearchQueryAction(vm), { vm.showAddTaskDialog(true) }
            )
            TasksTabContent(state, vm, SoundManager(app)) { _, _ -> }
        }
        if (state.isAddTaskVisible) {
            AddTaskDialog(state, completed, { vm.showAddTaskDialog(false) }) { t, p, due, exp, d, c, subs, rem, off, alarm, re, mode, days ->
                vm.addTask(t, p, due, exp, d, c, subs, rem, off, alarm, re, mode, days)
            }
        }
    }

    private fun scrollGridTo(title: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))

    @Test
    fun addTaskWithTheDialogThenSwipeItDoneAndItRespawns() {
        val (app, vm) = startApp()
        vm.setTab(MainTab.Tasks)
        showTasks(app, vm)

        rule.onAllNodesWithContentDescription("Add Task")[0].performClick()
        rule.onNodeWithText("Add Task").performClick()
        rule.onNodeWithText("Task title cannot be empty.").assertExists()

        rule.onNodeWithText("Quest title").performTextInput("Brew the potion")
        rule.onNodeWithText("Category").performTextReplacement("Alchemy")
        rule.onNodeWithText("P2  200 XP").performScrollTo().performClick()
        rule.onNodeWithText("Tomorrow").performScrollTo().performClick()
        rule.onNodeWithText("-30m").performScrollTo().performClick()
        rule.onNodeWithText("Subtask 1").performScrollTo().performTextReplacement("Gather herbs")
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        rule.onNodeWithText("Add Task").performClick()
        settle { vm.taskRepository.tasks.value.any { it.title == "Brew the potion" } }

        val task = vm.taskRepository.tasks.value.first { it.title == "Brew the potion" }
        assertEquals(2, task.priority)
        assertEquals(endOfDayMillis(1), task.dueDate)
        assertEquals("Alchemy", task.category)
        assertEquals("Gather herbs", task.subtasks.first().title)
        assertEquals(30L * 60 * 1000, task.reminderOffsetMillis)
        assertTrue(task.respawn)
        assertFalse(vm.state.value.isAddTaskVisible)
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("task_reminder_${task.id}").get().isNotEmpty())

        settle { vm.state.value.tasks.any { it.task.id == task.id } }
        val before = vm.state.value
        val reward = before.tasks.first { it.task.id == task.id }.rewardXp
        scrollGridTo("Brew the potion")
        rule.onNodeWithText("Brew the potion").performTouchInput { swipeRight(left, right + width * 2) }
        val after = vm.state.value
        // The floating texts show the completion's own reward; challenges and achievements may add more.
        assertEquals(reward, after.floatingXPAmount)
        assertTrue(after.xp >= before.xp + reward)
        assertEquals(1, after.floatingGemAmount)
        assertTrue(after.gems >= before.gems + 1)
        assertEquals(1, after.streak)
        after.dailyChallenges.filter { it.type == DailyChallengeType.COMPLETE_TASKS }.forEach { assertEquals(1, it.currentValue) }
        settle { vm.taskRepository.tasks.value.any { it.title == "Brew the potion" && it.id != task.id } }
        scrollGridTo("Brew the potion")
    }

    @Test
    fun searchNarrowsTheListThenTwoSelectedCompleteWithComboAndUndoBringsThemBack() {
        val (app, vm) = startApp()
        vm.setTab(MainTab.Tasks)
        listOf("Brew tea", "Brew coffee", "Sweep the floor").forEach { vm.addTask(it, 1, null) }
        settle { vm.state.value.tasks.size >= 3 }
        showTasks(app, vm)

        rule.onNode(hasSetTextAction()).performTextInput("brew")
        settle { vm.state.value.tasks.size == 2 }
        rule.onNodeWithText("SEARCH RESULTS").assertExists()
        rule.onNodeWithText("Sweep the floor").assertDoesNotExist()

        val before = vm.state.value
        listOf("Brew tea", "Brew coffee").forEach { rule.onNode(hasClickAction() and hasAnyAncestor(hasText(it))).performClick() }
        rule.onNodeWithContentDescription("Complete Selected").performScrollTo().performClick()
        val after = vm.state.value
        // The combo adds a fifth for the second task.
        val combo = (before.tasks.sumOf { it.rewardXp } * 1.2f).toInt()
        assertEquals(combo, after.floatingXPAmount)
        assertTrue(after.xp >= before.xp + combo)
        assertEquals(2, after.maxBatchCount)
        settle { vm.state.value.tasks.isEmpty() }

        // Achievements the completions unlocked may still pay meanwhile, so only the drop is checked.
        val xpBeforeUndo = vm.state.value.xp
        rule.onNodeWithContentDescription("Undo").performScrollTo().performClick()
        assertTrue(vm.state.value.xp < xpBeforeUndo)
        settle { vm.state.value.tasks.size == 2 }
        rule.onNodeWithText("Brew tea").assertExists()
    }

    @Test
    fun longPressOnTheLogoQuickAddsAndTheQuestWizardCreatesATaskWithItsRewardSettings() {
        val (_, vm) = startApp()
        show {
            val state by vm.state.collectAsState()
            HomeTabContent(state, { vm.showQuestWizard(true) }, vm::addQuickTask) { }
            if (state.isQuestWizardVisible) {
                QuestWizardDialog(state, { vm.showQuestWizard(false) }, { t, p, due, exp, d, c, subs, rem, off, alarm ->
                    vm.addTask(t, p, due, exp, d, c, subs, rem, off, alarm)
                }) { }
            }
        }
        val count = vm.taskRepository.tasks.value.size
        rule.onNodeWithContentDescription("Loitsio Logo").performTouchInput { longClick() }
        settle { vm.taskRepository.tasks.value.any { it.title == "New Task ${count + 1}" } }

        rule.onNodeWithContentDescription("Loitsio Logo").performClick()
        rule.onNodeWithText("Quest title").performTextInput("Slay the dragon")
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("P2  200 XP").performClick()
        rule.onNodeWithText("-15m").performScrollTo().performClick()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Create Quest").performClick()
        settle { vm.taskRepository.tasks.value.any { it.title == "Slay the dragon" } }

        val quest = vm.taskRepository.tasks.value.first { it.title == "Slay the dragon" }
        assertEquals(2, quest.priority)
        assertEquals(endOfDayMillis(1), quest.dueDate)
        assertEquals("Quest", quest.category)
        assertEquals(15L * 60 * 1000, quest.reminderOffsetMillis)
        assertTrue(quest.isAlarmEnabled)
        assertEquals(3, quest.subtasks.size)
        assertFalse(vm.state.value.isQuestWizardVisible)
        assertEquals(1, vm.state.value.questWizardUses)
    }
}
