/*
 * Robolectric tests that drive MainActivity the way a user or a system intent would. Each test
 * starts from a fresh install through FreshApp, launches the activity, and then checks the shared
 * view model state or the compose tree. Because database and settings writes run asynchronously,
 * tests call letItRun or settle before reading results. Tests that need a second launch first
 * close the earlier one, so the new launch reads what the old one saved.
 */
package com.pelvevio.loitsio

import android.content.Intent
import android.graphics.Bitmap
import android.media.SoundPool
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSoundPool
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
    /**
     * The compose rule has the lower order, so it wraps FreshApp. FreshApp's before and after
     * therefore run while the compose clock still exists, which FreshApp needs for letItRun.
     */
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)
    /**
     * Taken from FreshApp when the test object is built, so every test uses the same application
     * that FreshApp resets.
     */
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
        // Walks the tabs from last to first, clicking the first node that shows each enum name.
        // After each click it checks that the view model's selected tab followed.
        MainTab.values().reversed().forEach { tab ->
            fresh.click(tab.name)
            assertEquals(tab, scenario.viewModel().state.value.selectedTab)
        }
    }

    @Test
    fun notificationLinkOpensTheTask() {
        val first = fresh.launch()
        // The new task's id is kept so the second launch can ask for it. letItRun lets the task be
        // stored before the first activity closes.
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
            // The navigation intent has to switch to Tasks, open the detail view and select that
            // exact id.
            assertEquals(MainTab.Tasks, state.selectedTab)
            assertTrue(state.isTaskDetailVisible)
            assertEquals(taskId, state.selectedTaskId)
        }
    }

    @Test
    fun biometricLockPromptsSuccessOpensAndAnErrorClosesTheApp() {
        val first = fresh.launch()
        first.viewModel().toggleBiometricLock(true)
        fresh.letItRun()
        first.close()
        // The shadow is set so the device reports that it can authenticate. Only then is a prompt
        // expected.
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        val locked = fresh.launch()
        locked.onActivity { activity ->
            assertFalse(activity.isAuthenticated)
            // The prompt is shown through a fragment with this class name, so its presence shows
            // the lock has engaged.
            assertTrue(activity.supportFragmentManager.fragments.any { it.javaClass.simpleName == "BiometricFragment" })
        }
        // The prompt appears asynchronously, so the test waits for it before answering.
        settle { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        fresh.letItRun()
        locked.onActivity { assertTrue(it.isAuthenticated) }
        compose.onNodeWithContentDescription("Tap to start").assertExists()
        locked.close()
        // Once authentication is no longer possible, a fresh launch has to finish the activity
        // straight away.
        biometrics.setCanAuthenticate(false)
        fresh.launch().onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun pasteFromTheIdolAddsATaskTitledByItsFirstSentenceAndOneWithTheImage() {
        // Writes a real 4x4 PNG that the paste intent can point to through a file URI.
        val png = File(app.cacheDir, "pasted.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The text has a leading newline, inner spaces and a trailing space. The title is expected
        // to be only the first sentence, "Buy milk!", and the description the whole text trimmed.
        val scenario = fresh.launch(
            Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_PASTE_TASK)
                .putExtra(MainActivity.EXTRA_PASTE_TASK_TEXT, "\n Buy milk! Then bread.\nand eggs ")
                .putExtra(MainActivity.EXTRA_PASTE_IMAGE_URI, Uri.fromFile(png).toString())
        )
        // A lambda rather than a value, so each call reads the newest state.
        val tasks = { scenario.viewModel().state.value.tasks.map { it.task } }
        settle { tasks().any { it.title == "Buy milk!" } && tasks().any { it.title == "Pasted image task" } }
        assertEquals("Buy milk! Then bread.\nand eggs", tasks().single { it.title == "Buy milk!" }.description)
        val imageTask = tasks().single { it.title == "Pasted image task" }.id
        val images = LoitsioDatabase.getInstance(app).taskImageDao()
        // The image row is written after the task, so the test waits for it separately.
        settle { runBlocking { images.forTask(imageTask) }.isNotEmpty() }
        val stored = runBlocking { images.forTask(imageTask) }.single().encryptedFileName
        // The stored file is encrypted. Opening it through the store has to give back exactly the
        // bytes of the original PNG.
        assertArrayEquals(png.readBytes(), EncryptedTaskImageStore(app).open(stored))
        // A rotation recreates the activity with the same intent; the paste is not added again.
        scenario.recreate()
        fresh.letItRun()
        fresh.letItRun()
        // Exactly one task of each title shows that the recreated activity did not handle the same
        // intent again.
        assertEquals(listOf(1, 1), listOf("Buy milk!", "Pasted image task").map { title -> tasks().count { it.title == title } })
    }

    @Test
    fun clipboardEditorSavesTheEditedText() {
        val dao = LoitsioDatabase.getInstance(app).clipboardEntryDao()
        // The entry exists before launch, so the editor intent edits a stored row.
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
        // The save is asynchronous. The test waits until the single stored entry holds the new
        // text, then checks that the dialog has closed.
        settle { runBlocking { dao.observeAll().first() }.single().text == "new copy" }
        compose.onNodeWithText("Edit copied text").assertDoesNotExist()
    }

    @Test
    fun taskIdolToggleAsksForTheOverlayPermissionAndStartsTheServiceOnlyWithIt() {
        // Overlays start as not allowed. Turning the idol on should then open the settings screen
        // and start no service.
        ShadowSettings.setCanDrawOverlays(false)
        val scenario = fresh.launch()
        scenario.viewModel().toggleTaskIdol(true)
        fresh.letItRun()
        // Drains every started activity until the shadow returns null, so an earlier start does
        // not hide the permission request.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any {
            it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION && it.dataString == "package:${app.packageName}"
        })
        assertNull(shadowOf(app).nextStartedService)

        // Turning the idol off first means the next toggle to true is a real change after the
        // permission was granted.
        scenario.viewModel().toggleTaskIdol(false)
        fresh.letItRun()
        ShadowSettings.setCanDrawOverlays(true)
        scenario.viewModel().toggleTaskIdol(true)
        fresh.letItRun()
        assertEquals(TaskIdolOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    @Config(shadows = [RecordingSoundPool::class])
    fun completionShowsItsRewardsAndPlaysTheirSoundsOnlyWhileSoundIsOn() {
        // The list sits in a companion object that lives across tests, so it is emptied first.
        RecordingSoundPool.made.clear()
        val scenario = fresh.launch()
        val vm = scenario.viewModel()
        fresh.tapToStart()
        // A fresh install starts with sound and chaos off.
        vm.toggleSound(true)
        vm.addXp(999) // one short of level 2
        val task = vm.addTask("Slay the dragon", 3, null)!!
        settle { vm.taskRepository.tasks.value.any { it.id == task } }
        // True once any pool made by the app played that resource.
        fun played(sound: Int) = RecordingSoundPool.made.any { it.wasResourcePlayed(sound) }

        // With automatic advance off, animations move only when the test advances the clock. That
        // keeps the short-lived rewards on screen long enough to check.
        compose.mainClock.autoAdvance = false
        scenario.onActivity { vm.completeTask(task, Offset(300f, 400f)) }
        compose.mainClock.advanceTimeBy(200)
        val after = vm.state.value
        compose.onNodeWithText("+${after.floatingXPAmount} XP").assertExists()
        compose.onNodeWithContentDescription("Gem").assertExists()
        compose.onNodeWithText("LEVEL UP!").assertExists()
        compose.onNodeWithText("STREAK!").assertExists()
        assertEquals(Offset(300f, 400f), after.explosionPosition)
        assertTrue(played(R.raw.sfx_complete) && played(R.raw.sfx_level_up) && played(R.raw.sfx_streak))
        // The explosion and the floating texts end themselves after a second.
        compose.mainClock.advanceTimeBy(1200)
        // After 200 + 1200 ms, the explosion and both floating amounts have to be null.
        vm.state.value.let { assertNull(it.explosionPosition ?: it.floatingXPAmount ?: it.floatingGemAmount) }
        settle { vm.state.value.newlyUnlockedAchievement != null }
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("ACHIEVEMENT: ${vm.state.value.newlyUnlockedAchievement!!.title}").assertExists()

        // A task forty days overdue sends chaos past 0.8: the screen glitches, with its sound.
        vm.toggleChaos(true)
        // 40 days is 40 × 86,400,000 = 3,456,000,000 ms, which is more than Int can hold. The 40L
        // keeps the product a Long.
        val overdue = vm.addTask("Old debt", 1, System.currentTimeMillis() - 40L * 86_400_000)!!
        settle { vm.state.value.chaos > 0.8f }
        compose.mainClock.advanceTimeBy(3000)
        assertTrue(played(R.raw.sfx_glitch))

        vm.toggleSound(false)
        compose.mainClock.advanceTimeBy(100)
        // Clears what was played while sound was on, so the later check sees only sounds from
        // after sound was turned off.
        RecordingSoundPool.made.forEach { it.clearPlayed() }
        scenario.onActivity { vm.completeTask(overdue, Offset(300f, 400f)) }
        compose.mainClock.advanceTimeBy(3000)
        assertFalse(played(R.raw.sfx_complete) || played(R.raw.sfx_glitch))
    }
}

/** Keeps every SoundPool the app makes, so a test can ask what each played. */
@Implements(SoundPool::class)
class RecordingSoundPool : ShadowSoundPool() {
    /**
     * Robolectric makes one shadow per SoundPool. Each one adds itself here when built.
     */
    init { made += this }

    companion object { val made = mutableListOf<RecordingSoundPool>() }
}
