package com.pelvevio.loitsio.ui.dialogs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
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
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelvevio.loitsio.MainViewModelFactory
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.resetAppData
import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.ImportExportMessageEffect
import com.pelvevio.loitsio.ui.screens.rememberBackupLaunchers
import com.pelvevio.loitsio.ui.screens.rememberNotificationPermissionState
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.ThemeMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = SettingsDataStore.getInstance(app)
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java)
    private val activity get() = screen.get()
    private lateinit var vm: MainViewModel
    private lateinit var sounds: SoundManager
    private val calendarRequests = mutableListOf<String>()

    // The activity's end clears the view model, so a save still queued on the main looper is
    // cancelled and lets go of the settings store. The store outlives the test in this JVM, so its
    // file is emptied as a fresh install finds it.
    @After
    fun forget() {
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = SettingsDataStore::class.java.getDeclaredField("dataStore").apply { isAccessible = true }.get(store)
        @Suppress("UNCHECKED_CAST")
        runBlocking { (prefs as DataStore<Preferences>).edit { it.clear() } }
        resetAppData()
    }

    private fun settle(until: () -> Boolean) {
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(10)
        }
        throw AssertionError("state never settled")
    }

    // SettingsDialog composed the way MainScreen composes it, over the real view model.
    private fun open() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        runBlocking { store.resetToDefaults() }
        screen.setup()
        vm = ViewModelProvider(activity, MainViewModelFactory(app))[MainViewModel::class.java]
        sounds = SoundManager(activity)
        settle { vm.state.value.dailyChallenges.isNotEmpty() }
        activity.setContent {
            val state by vm.state.collectAsState()
            val backup = rememberBackupLaunchers(vm)
            ImportExportMessageEffect(state.importExportMessage, vm::clearImportExportMessage)
            SettingsDialog(
                state, vm, sounds, backup.requestExport, backup.requestImport,
                CalendarPermissionHandlers({ calendarRequests += "read" }, { calendarRequests += "write" }, { calendarRequests += "both" }),
                rememberNotificationPermissionState()
            )
        }
        compose.waitForIdle()
    }

    private fun scrollTo(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring))

    private fun click(text: String) {
        scrollTo(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun increase(label: String) {
        scrollTo(label, substring = true)
        compose.onNode(hasContentDescription("Increase value") and hasParent(hasText(label, substring = true))).performClick()
    }

    private fun saved(): SettingsData = runBlocking { store.settingsFlow.first() }

    private fun clickSoundPlayed(): Boolean {
        val pool = SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(sounds) as SoundPool
        return shadowOf(pool).wasResourcePlayed(R.raw.sfx_click).also { shadowOf(pool).clearPlayed() }
    }

    private fun vibratedMs(): Long =
        shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds.also { ShadowVibrator.reset() }

    @Test
    fun togglesAreSavedAndSoundAndVibrationFollowThem() {
        open()
        click("Animations")
        assertTrue(clickSoundPlayed())
        assertEquals(30L, vibratedMs())
        // Each switch still gives feedback under the setting it is changing.
        click("Sound effects")
        click("Vibration")
        clickSoundPlayed()
        vibratedMs()
        listOf("Chaos effects", "Task reminders", "Dark", "Biometric lock", "Task Idol overlay").forEach(::click)
        scrollTo("Show Day Borders")
        // The widget section's switch stands beside its label rather than around it.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Show Day Borders")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        increase("Title text size")
        assertFalse(clickSoundPlayed())
        assertEquals(0L, vibratedMs())

        val expected = listOf(false, false, false, true, false, false, ThemeMode.Dark, 15, true, true)
        settle {
            saved().run {
                listOf(isSoundEnabled, isVibrationEnabled, isAnimationsEnabled, isChaosEnabled, isTaskReminderEnabled,
                    widgetGridEnabled, themeMode, taskTitleTextSize, isBiometricLockEnabled, isTaskIdolEnabled) == expected
            }
        }
        val restarted = ViewModelStore()
        val reopened = ViewModelProvider(restarted, MainViewModelFactory(app))[MainViewModel::class.java]
        settle { reopened.state.value.themeMode == ThemeMode.Dark && reopened.state.value.isTaskIdolEnabled }
        restarted.clear()
    }

    @Test
    fun galleryThumbnailAndColourChooseTheBackground() {
        open()
        click("Background Gallery")
        compose.onNode(hasText("Use") and hasParent(hasText("Retro Quest Field HD"))).performClick()
        settle { vm.state.value.selectedBackground == R.drawable.bg1_hd }
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithContentDescription("Arcade Dusk").performClick()
        compose.onAllNodesWithContentDescription("Background colour")[1].performClick()
        settle { saved().selectedBackground == R.drawable.bg2 && saved().backgroundColor == Color(0xFF1A237E) }
        click("None")
        settle { saved().backgroundColor == null && vm.state.value.backgroundColor == null }
    }

    // The document pickers answer with a file, as the system picker would.
    private fun answerPicker(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test
    fun backupExportsAndImportsBackAndRejectsOtherFiles() {
        open()
        vm.addTask("Back me up", 2, null)
        settle { vm.taskRepository.tasks.value.isNotEmpty() }
        val backup = File(app.filesDir, "backup.json")
        click("Export backup")
        answerPicker(backup)
        assertEquals("Backup saved.", ShadowToast.getTextOfLatestToast())
        assertTrue(backup.readText().contains("Back me up"))

        vm.clearAllTasks()
        settle { vm.taskRepository.tasks.value.isEmpty() }
        click("Import backup")
        compose.onNodeWithText("Import").performClick()
        answerPicker(backup)
        settle { ShadowToast.getTextOfLatestToast() == "Imported 4 tasks, progress, and preferences." }
        assertTrue(vm.taskRepository.tasks.value.any { it.title == "Back me up" })

        val notBackup = File(app.filesDir, "notes.txt").apply { writeText("just some notes") }
        click("Import backup")
        compose.onNodeWithText("Import").performClick()
        answerPicker(notBackup)
        settle { ShadowToast.getTextOfLatestToast().startsWith("Could not read backup") }
        assertEquals(4, vm.taskRepository.tasks.value.size)
    }

    // Landscape lays the sections out in two columns, wired apart from the portrait items.
    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    fun landscapeColumnsSaveToo() {
        open()
        click("Task Idol overlay")
        settle { saved().isTaskIdolEnabled }
    }

    @Test
    fun resetAsksFirstThenRestoresDefaults() {
        open()
        click("Vibration")
        click("Reset settings")
        compose.onAllNodesWithText("Cancel").onLast().performClick()
        compose.waitForIdle()
        assertFalse(vm.state.value.isVibrationEnabled)
        click("Reset settings")
        compose.onNodeWithText("Reset").performClick()
        settle { vm.state.value.isVibrationEnabled && ShadowToast.getTextOfLatestToast() == "All settings reset to defaults." }
        settle { saved().isVibrationEnabled }
    }

    @Test
    fun permissionsSectionAsksForNotificationsAndCalendar() {
        open()
        click("Allow notifications")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        click("Allow calendar access")
        assertEquals(listOf("both"), calendarRequests)
    }
}
