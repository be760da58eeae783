package com.pelvevio.loitsio

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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
import com.pelvevio.loitsio.viewmodel.MainTab
import android.hardware.biometrics.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The start: MainActivity opens to Home, switches tabs, honours the lock and notification links. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)
    private val app = fresh.app

    @Test
    fun coldStartShowsTheTitleScreenThenHome() {
        fresh.launch()
        fresh.tapToStart()
        compose.onNodeWithText("ADVENTURER STATS").assertExists()
        compose.onNodeWithText("LV 1").assertExists()
        compose.onNodeWithText("DAILY CHALLENGES").assertExists()
    }

    @Test
    fun bottomBarSwitchesBetweenTheEightTabs() {
        val scenario = fresh.launch()
        fresh.tapToStart()
        MainTab.values().reversed().forEach { tab ->
            compose.onAllNodesWithText(tab.name).onFirst().performClick()
            fresh.letItRun()
            assertEquals(tab, scenario.viewModel().state.value.selectedTab)
        }
    }

    @Test
    fun notificationLinkOpensTheTask() {
        val first = fresh.launch()
        val taskId = first.viewModel().addTask("Water the herbs", 1, null)!!
        fresh.letItRun()
        first.close()
        fresh.launch(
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
    fun biometricLockPromptsAndAnErrorClosesTheApp() {
        val first = fresh.launch()
        first.viewModel().toggleBiometricLock(true)
        fresh.letItRun()
        first.close()
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        fresh.launch().onActivity { activity ->
            assertFalse(activity.isAuthenticated)
            assertTrue(activity.supportFragmentManager.fragments.any { it.javaClass.simpleName == "BiometricFragment" })
        }
        biometrics.setCanAuthenticate(false)
        fresh.launch().onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun pasteFromTheIdolAddsATaskTitledByItsFirstSentence() {
        val scenario = fresh.launch(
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
        fresh.launch(
            Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_CLIPBOARD_EDITOR)
                .putExtra(MainActivity.EXTRA_CLIPBOARD_ENTRY_ID, "e1")
                .putExtra(MainActivity.EXTRA_CLIPBOARD_ENTRY_TEXT, "old copy")
        )
        compose.onNodeWithText("Edit copied text").assertExists()
        compose.onNodeWithText("old copy").performTextReplacement("new copy")
        compose.onNodeWithText("OK").performClick()
        fresh.letItRun()
        settle { runBlocking { dao.observeAll().first() }.single().text == "new copy" }
        compose.onNodeWithText("Edit copied text").assertDoesNotExist()
    }

    @Test
    fun taskIdolToggleAsksForTheOverlayPermissionAndStartsTheServiceOnlyWithIt() {
        ShadowSettings.setCanDrawOverlays(false)
        val scenario = fresh.launch()
        scenario.viewModel().toggleTaskIdol(true)
        fresh.letItRun()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any {
            it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION && it.dataString == "package:${app.packageName}"
        })
        assertNull(shadowOf(app).nextStartedService)

        scenario.viewModel().toggleTaskIdol(false)
        fresh.letItRun()
        ShadowSettings.setCanDrawOverlays(true)
        scenario.viewModel().toggleTaskIdol(true)
        fresh.letItRun()
        assertEquals(TaskIdolOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
