package com.pelvevio.loitsio

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
}
