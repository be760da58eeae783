package com.pelvevio.loitsio.viewmodel

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelvevio.loitsio.MainViewModelFactory
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.domain.model.StreakState
import com.pelvevio.loitsio.domain.reward.RewardEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @Test
    fun addCompleteAndUndoATask() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The app's startup provider does this on a device.
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        val vm = MainViewModelFactory(app).create(MainViewModel::class.java)
        settle { vm.state.value.dailyChallenges.isNotEmpty() }

        assertNull(vm.addTask("   ", 2, null))
        assertEquals("Task title cannot be empty.", vm.state.value.taskInputError)
        val id = vm.addTask("Write the report", 2, null, category = "Work", subtaskTitles = listOf("Draft"))!!
        settle { vm.state.value.tasks.any { it.task.id == id } }
        val task = vm.taskRepository.tasks.value.first { it.id == id }
        assertEquals(listOf("Draft"), task.subtasks.map { it.title })

        val before = vm.state.value
        val now = System.currentTimeMillis()
        vm.completeTask(id, Offset(10f, 20f))
        val after = vm.state.value
        val reward = RewardEngine().calculateReward(task, now, streakState = StreakState(before.streak)).finalXp
        assertEquals(before.xp + reward, after.xp)
        assertEquals(before.gems + 1, after.gems)
        assertEquals(reward, after.floatingXPAmount)
        assertTrue(after.canUndoLastCompletion)
        assertEquals(1, after.streak)
        settle { vm.completedTasks.value.any { it.id == id } }

        vm.undoLastCompletion()
        assertEquals(before.xp, vm.state.value.xp)
        assertEquals(before.gems, vm.state.value.gems)
        assertEquals(before.streak, vm.state.value.streak)
        assertFalse(vm.state.value.canUndoLastCompletion)
        settle { vm.state.value.tasks.any { it.task.id == id } }
    }
}
