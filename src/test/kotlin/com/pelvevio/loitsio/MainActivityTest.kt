package com.pelvevio.loitsio

import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import android.provider.Settings
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.ClipboardEntryEntity
import com.pelvevio.loitsio.service.TaskIdolOverlayService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelvevio.loitsio.viewmodel.MainTab
import com.pelvevio.loitsio.viewmodel.MainViewModel
import org.junit.After
import android.hardware.biometrics.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The start: MainActivity opens to Home, switches tabs, honours the lock and notification links. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun freshInstall() {
        resetAppData()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun close() {
        scenarios.forEach { it.close() }
        resetAppData()
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it; letItRun() }

    private fun letItRun() {
        repeat(10) { compose.mainClock.advanceTimeBy(100); Thread.sleep(20) }
        compose.waitForIdle()
    }

    private fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
        lateinit var vm: MainViewModel
        onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    private fun tapToStart() {
        compose.onNodeWithContentDescription("Tap to start").performClick()
        letItRun()
    }

    @Test
    fun coldStartShowsTheTitleScreenThenHome() {
        launch()
        tapToStart()
        compose.onNodeWithText("ADVENTURER STATS").assertExists()
        compose.onNodeWithText("LV 1").assertExists()
        compose.onNodeWithText("DAILY CHALLENGES").assertExists()
    }

    @Test
    fun bottomBarSwitchesBetweenTheEightTabs() {
        val scenario = launch()
        tapToStart()
        MainTab.values().reversed().forEach { tab ->
            compose.onAllNodesWithText(tab.name).onFirst().performClick()
            letItRun()
            assertEquals(tab, scenario.viewModel().state.value.selectedTab)
        }
    }

    @Test
    fun notificationLinkOpensTheTask() {
        val first = launch()
        val taskId = first.viewModel().addTask("Water the herbs", 1, null)!!
        letItRun()
        first.close()
        launch(
            Intent(app, MainActivity::class.java)
                .setAction("com.pelvevio.loitsio.NAVIGATE")
                .putExtra("target_screen", "task_detail")
                .putExtra("task_id", taskId)
        ).let { scenario ->
            val state = scenario.viewModel().state.value
            assertEquals(MainTab.Tasks, state.selectedTab)
            assertTrue(state.isTaskDetailVisible)
            assertEquals(taskId, state.selectedTaskId)
        }
    }

    @Test
    fun completingATaskShowsItsFloatingReward() {
        val scenario = launch()
        tapToStart()
        val vm = scenario.viewModel()
        val id = vm.addTask("Sharpen the sword", 1, null)!!
        letItRun()
        vm.completeTask(id, Offset(100f, 100f))
        compose.mainClock.advanceTimeBy(200)
        val reward = vm.state.value.floatingXPAmount!!
        assertTrue(reward > 0)
        compose.onNodeWithText("+$reward XP").assertExists()
    }

    @Test
    fun biometricLockPromptsAndAnErrorClosesTheApp() {
        val first = launch()
        first.viewModel().toggleBiometricLock(true)
        letItRun()
        first.close()
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        launch().onActivity { activity ->
            assertFalse(activity.isAuthenticated)
            assertTrue(activity.supportFragmentManager.fragments.any { it.javaClass.simpleName == "BiometricFragment" })
        }
        biometrics.setCanAuthenticate(false)
        launch().onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun pasteFromTheIdolAddsATaskTitledByItsFirstSentence() {
        val scenario = launch(
            Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_PASTE_TASK)
                .putExtra(MainActivity.EXTRA_PASTE_TASK_TEXT, "\n Buy milk! Then bread.\nand eggs ")
        )
        settle { scenario.viewModel().state.value.tasks.any { it.task.title == "Buy milk!" } }
        val task = scenario.viewModel().state.value.tasks.single { it.task.title == "Buy milk!" }.task
        assertEquals("Buy milk! Then bread.\nand eggs", task.description)
    }

    @Test
    fun clipboardEditorSavesTheEditedText() {
        val dao = LoitsioDatabase.getInstance(app).clipboardEntryDao()
        runBlocking { dao.insert(ClipboardEntryEntity("e1", "text", "old copy", null, "text/plain", 1)) }
        launch(
            Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_CLIPBOARD_EDITOR)
                .putExtra(MainActivity.EXTRA_CLIPBOARD_ENTRY_ID, "e1")
                .putExtra(MainActivity.EXTRA_CLIPBOARD_ENTRY_TEXT, "old copy")
        )
        compose.onNodeWithText("Edit copied text").assertExists()
        compose.onNodeWithText("old copy").performTextReplacement("new copy")
        compose.onNodeWithText("OK").performClick()
        letItRun()
        settle { runBlocking { dao.observeAll().first() }.single().text == "new copy" }
        compose.onNodeWithText("Edit copied text").assertDoesNotExist()
    }

    @Test
    fun taskIdolToggleAsksForTheOverlayPermissionAndStartsTheServiceOnlyWithIt() {
        ShadowSettings.setCanDrawOverlays(false)
        val scenario = launch()
        scenario.viewModel().toggleTaskIdol(true)
        letItRun()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any {
            it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION && it.dataString == "package:${app.packageName}"
        })
        assertNull(shadowOf(app).nextStartedService)

        scenario.viewModel().toggleTaskIdol(false)
        letItRun()
        ShadowSettings.setCanDrawOverlays(true)
        scenario.viewModel().toggleTaskIdol(true)
        letItRun()
        assertEquals(TaskIdolOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
