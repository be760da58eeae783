/*
 * Drives the Settings dialog inside a launched MainActivity, with FreshApp giving each test a
 * fresh install and ways to launch it and let it run. click scrolls the dialog's first scrollable
 * container to a text and taps the first match inside the dialog; state reads the live view model
 * state, saved reads what the DataStore holds, and most checks compare both, sometimes across a
 * relaunch. answerPicker answers the activity's pending document request with a file URI, which is
 * how backups are exported and imported.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.MainActivity
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.data.preferences.toMainState
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.viewModel
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.ThemeMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator

/** The Settings dialog from MainActivity: every setting saves and takes effect, backgrounds, backup, reset, sample data. */
@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    /**
     * The compose rule has the lower order, so it is the outer rule and already set up when
     * FreshApp, which is given it, runs.
     */
    @get:Rule(order = 1) val fresh = FreshApp(compose)
    private val app = fresh.app
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so each read takes the current view model state from the current scenario.
     */
    private val state: MainState get() = scenario.viewModel().state.value

    /** A fresh install, started from the title screen, with Settings opened from the gear in the top bar. */
    private fun openFromGear() {
        scenario = fresh.launch()
        fresh.tapToStart()
        compose.onNodeWithContentDescription("Settings").performClick()
        fresh.letItRun()
        settle { state.isSettingsVisible }
    }

    /**
     * Limits a text match to nodes under a dialog, so the same words elsewhere on screen do not
     * match.
     */
    private fun inDialog(text: String, substring: Boolean = false) = hasText(text, substring) and hasAnyAncestor(isDialog())

    private fun scrollTo(text: String, substring: Boolean = false) = compose
        .onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).onFirst().performScrollToNode(hasText(text, substring))

    private fun click(text: String) {
        scrollTo(text)
        // Scrolling first brings the item into the tree; the first match is taken where several
        // nodes carry the text.
        compose.onAllNodes(inDialog(text)).onFirst().performClick()
        fresh.letItRun()
    }

    private fun saved(): SettingsData = runBlocking { SettingsDataStore.getInstance(app).settingsFlow.first() }

    // The view model's message reaches the toast through the screen, so the screen runs on while waiting.
    private fun toastSettles(text: String, substring: Boolean = false) =
        settle { compose.waitForIdle(); ShadowToast.getTextOfLatestToast()?.let { if (substring) it.startsWith(text) else it == text } == true }

    private fun vibratedMs(): Long =
        shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds.also { ShadowVibrator.reset() }

    @Test
    fun togglesAreSavedTakeEffectAndOutliveARestart() {
        openFromGear()
        click("Animations")
        // On a fresh install a switch tap vibrates for 30 ms.
        assertEquals(30L, vibratedMs())
        click("Vibration")
        // Discards the vibration made while turning vibration off.
        vibratedMs()
        // A fresh install starts with sound off.
        listOf("Sound effects", "Chaos effects", "Task reminders", "Dark", "Biometric lock", "Task Idol overlay").forEach(::click)
        scrollTo("Show Day Borders")
        // The widget section's switch stands beside its label rather than around it.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Show Day Borders")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        scrollTo("Title text size", substring = true)
        // One step up for the title text size, which the test expects to reach 15.
        compose.onNode(hasContentDescription("Increase value") and hasParent(hasText("Title text size", substring = true))).performClick()
        fresh.letItRun()
        assertEquals(0L, vibratedMs()) // vibration is off now

        fun MainState.values() = listOf(isSoundEnabled, isVibrationEnabled, isAnimationsEnabled, isChaosEnabled, isTaskReminderEnabled,
            widgetGridEnabled, themeMode, taskTitleTextSize, isBiometricLockEnabled, isTaskIdolEnabled)
        // Every switch clicked once above shows its flipped value here.
        val expected = listOf(true, false, false, true, false, false, ThemeMode.Dark, 15, true, true)
        assertEquals(expected, state.values())
        // The saved settings must map to the same state.
        settle { saved().toMainState().values() == expected }
        scenario.close()
        // A relaunch must read the saved values back.
        scenario = fresh.launch()
        settle { state.values() == expected }
    }

    private fun openFromLink() {
        // The settings action opens the dialog directly, without the title screen.
        scenario = fresh.launch(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_SETTINGS))
    }

    @Test
    fun openSettingsLinkThenGalleryAndColourChooseTheBackground() {
        openFromLink()
        click("Background Gallery")
        compose.onNode(hasText("Use") and hasParent(hasText("Retro Quest Field HD"))).performClick()
        // Choosing in the gallery sets the background at once.
        settle { state.selectedBackground == R.drawable.bg1_hd }
        compose.onNodeWithContentDescription("Close").performClick()
        fresh.letItRun()
        compose.onNodeWithContentDescription("Arcade Dusk").performClick()
        // The second colour swatch, expected to save as the colour below.
        compose.onAllNodesWithContentDescription("Background colour")[1].performClick()
        fresh.letItRun()
        settle { saved().selectedBackground == R.drawable.bg2 && saved().backgroundColor == Color(0xFF1A237E) }
        // "None" clears the colour in both the saved settings and the state.
        click("None")
        settle { saved().backgroundColor == null && state.backgroundColor == null }
    }

    // The document pickers answer with a file, as the system picker would.
    private fun answerPicker(file: File) {
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            // Answers with RESULT_OK and the file's URI.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        fresh.letItRun()
    }

    private fun importFrom(file: File) {
        click("Import backup")
        // Confirms the import before the picker opens.
        compose.onNodeWithText("Import").performClick()
        fresh.letItRun()
        answerPicker(file)
    }

    @Test
    fun backupExportsAndImportsBackAndRejectsOtherFiles() {
        openFromGear()
        scenario.viewModel().addTask("Back me up", 2, null)
        scenario.viewModel().addGems(7)
        // The new task plus the three starter tasks.
        settle { state.tasks.size == 4 } // with the three starter tasks
        val backup = File(app.filesDir, "backup.json")
        click("Export backup")
        answerPicker(backup)
        assertEquals("Backup saved.", ShadowToast.getTextOfLatestToast())
        assertTrue(backup.readText().contains("Back me up"))

        scenario.viewModel().clearAllTasks()
        scenario.viewModel().addGems(5)
        // Tasks, gems and vibration are all changed after the export, so the import must restore
        // each of them.
        click("Vibration")
        settle { state.tasks.isEmpty() }
        importFrom(backup)
        toastSettles("Imported 4 tasks, progress, and preferences.")
        settle { state.tasks.any { it.task.title == "Back me up" } }
        // Gems back to 7 and vibration on again, as at export time.
        assertEquals(7 to true, state.gems to state.isVibrationEnabled)

        importFrom(File(app.filesDir, "notes.txt").apply { writeText("just some notes") })
        toastSettles("Could not read backup", substring = true)
        // The rejected file leaves the imported tasks as they were.
        assertEquals(4, state.tasks.size)
    }

    // Landscape lays the sections out in two columns, wired apart from the portrait items.
    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    fun landscapeColumnsSaveToo() {
        openFromLink()
        click("Task Idol overlay")
        settle { saved().isTaskIdolEnabled }
    }

    @Test
    fun resetAsksFirstThenRestoresDefaults() {
        openFromGear()
        click("Vibration")
        click("Reset settings")
        // The last Cancel on screen is taken as the confirmation's.
        compose.onAllNodesWithText("Cancel").onLast().performClick()
        fresh.letItRun()
        // Cancelling leaves the setting as it was.
        assertFalse(state.isVibrationEnabled)
        click("Reset settings")
        compose.onNodeWithText("Reset").performClick()
        fresh.letItRun()
        toastSettles("All settings reset to defaults.")
        assertTrue(state.isVibrationEnabled)
        settle { saved().isVibrationEnabled }
    }

    @Test
    fun sampleDataActionsDoWhatTheySay() {
        openFromGear()
        settle { state.tasks.size == 3 } // the starter tasks of a first launch
        click("Add starter tasks")
        // Adds the three starter tasks again.
        settle { state.tasks.size == 6 }
        click("Add sample tasks")
        settle { state.tasks.size > 6 }
        click("+100 XP")
        click("+10 Gems")
        // From zero on a fresh install to 100 XP and 10 gems.
        assertEquals(100 to 10, state.xp to state.gems)
        settle { saved().run { xp == 100 && gems == 10 } }
        click("Clear all tasks")
        settle { state.tasks.isEmpty() }
    }

    @Test
    fun permissionsSectionAsksForNotificationsAndCalendar() {
        openFromGear()
        click("Allow notifications")
        scenario.onActivity {
            // Only the notification permission is requested here.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        click("Allow calendar access")
        scenario.onActivity {
            // Calendar access asks for at least READ_CALENDAR.
            assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_CALENDAR))
        }
    }
}
