package com.pelvevio.loitsio.service

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.Parcel
import org.robolectric.shadow.api.Shadow
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelvevio.loitsio.MainActivity
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.LoitsioDatabaseTest
import com.pelvevio.loitsio.data.local.entities.ClipboardEntryEntity
import com.pelvevio.loitsio.data.local.entities.toDomain
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.domain.model.Task
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class TaskIdolOverlayServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Re-extracted on each read, so it reflects windows added or removed since.
     */
    private val windowViews get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private var controller: ServiceController<TaskIdolOverlayService>? = null

    private fun startService(): TaskIdolOverlayService {
        ShadowSettings.setCanDrawOverlays(true)
        // Flags 0 and start id 1; idling the main looper lets the service add its window and
        // compose its content before the test looks.
        return Robolectric.buildService(TaskIdolOverlayService::class.java).create().startCommand(0, 1)
            .also { controller = it; shadowOf(Looper.getMainLooper()).idle() }.get()
    }

    /**
     * Tapping the idol opens its menu, which holds the arrows, Complete, Paste and the clipboard
     * entries.
     */
    private fun openMenu() = compose.onNodeWithContentDescription("Task Idol").performClick()

    @After
    fun stop() {
        controller?.destroy()
        // Runs after the service is destroyed, so the service is gone before the database closes.
        LoitsioDatabaseTest().closeDatabase()
    }

    @Test
    fun runsInTheForegroundWithTheIdolWindowOnlyWithTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without the permission the service stops itself during create and never adds a window.
        val refused = Robolectric.buildService(TaskIdolOverlayService::class.java).create().get()
        assertTrue(shadowOf(refused).isStoppedBySelf)
        assertTrue(windowViews.isEmpty())

        val service = startService()
        assertEquals(9021, shadowOf(service).lastForegroundNotificationId)
        assertEquals(listOf(service.overlayView), windowViews)
        TaskIdolOverlayService.stop(app)
        // The stop request is only recorded, so the test destroys the service itself to see the
        // window removed.
        assertEquals(TaskIdolOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller!!.destroy()
        // Cleared so @After does not destroy the service a second time.
        controller = null
        assertTrue(windowViews.isEmpty())
    }

    @Test
    fun arrowsCycleTheActiveTasksAndCompleteClosesTheShownOne() = runBlocking {
        // Initializes WorkManager with a default configuration when nothing has, as the app's
        // startup does on a device.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val dao = LoitsioDatabase.getInstance(app).taskDao()
        listOf("a", "b", "c").forEach { dao.upsertTaskWithSubtasks(Task(it, "Task $it", createdAt = 1, dueDate = null, priority = 1)) }
        val service = startService()
        settle { service.activeTasks.size == 3 }
        openMenu()
        // Previous from the first task wraps round to the last: index 0 goes to 2.
        compose.onNodeWithContentDescription("Previous task").performClick()
        assertEquals(service.activeTasks[2], service.currentTask)
        // Two steps forward from index 2 wrap to 0 and then reach 1.
        repeat(2) { compose.onNodeWithContentDescription("Next task").performClick() }
        val shown = service.activeTasks[1]
        assertEquals(shown, service.currentTask)
        compose.onNodeWithText(shown.title).assertExists()

        compose.onNodeWithContentDescription("Complete").performClick()
        settle { service.activeTasks.size == 2 }
        // Completing through the idol stores a completion time and drops the task from the active
        // list.
        assertNotNull(dao.getTask(shown.id)!!.toDomain().completedAt)
        assertTrue(shown !in service.activeTasks)
    }

    @Test
    fun pasteFromTheIdolSendsTheClipboardTextToTheApp() {
        startService()
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Buy milk. Today"))
        openMenu()
        compose.onNodeWithContentDescription("Paste").performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, sent.component!!.className)
        assertEquals(MainActivity.ACTION_PASTE_TASK, sent.action)
        assertEquals("Buy milk. Today", sent.getStringExtra(MainActivity.EXTRA_PASTE_TASK_TEXT))
    }

    @Test
    fun copiedTextsAreKeptUpToTheHistoryLimitAndOpenInTheEditor() = runBlocking {
        val service = startService()
        val limit = SettingsDataStore.getInstance(app).settingsFlow.first().clipboardHistoryLimit
        // One text more than the limit: with a limit of 3, "copy 0" to "copy 3".
        val texts = (0..limit).map { "copy $it" }
        texts.forEach {
            clipboard.setPrimaryClip(ClipData.newPlainText("", it))
            // Spaces the copies apart in time.
            Thread.sleep(2)
        }
        // The oldest copy is dropped and the rest are kept newest first.
        settle { service.clipboardEntries.map { it.text } == texts.drop(1).reversed() }

        openMenu()
        compose.onNodeWithText("copy $limit").performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_CLIPBOARD_EDITOR, sent.action)
        // The newest entry is first in the list, so its id is the one the intent carries.
        assertEquals(service.clipboardEntries.first().id, sent.getStringExtra(MainActivity.EXTRA_CLIPBOARD_ENTRY_ID))
        assertEquals("copy $limit", sent.getStringExtra(MainActivity.EXTRA_CLIPBOARD_ENTRY_TEXT))
    }

    @Test
    fun aCopiedScreenshotOpensInTheAppsImageEditor() = runBlocking {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // An image entry of 1,500,000 bytes, more than a binder transaction can carry.
        LoitsioDatabase.getInstance(app).clipboardEntryDao().insert(ClipboardEntryEntity("shot", "image", null, ByteArray(1_500_000), "image/png", 1))
        val service = startService()
        settle { service.clipboardEntries.isNotEmpty() }
        openMenu()
        compose.onNodeWithText("[image]").performClick()
        val sent = shadowOf(app).nextStartedActivity
        // A binder transaction, which carries the intent to the app, holds at most 1 MB.
        assertTrue(Parcel.obtain().run { writeBundle(sent.extras); dataSize().also { recycle() } } < 1_000_000)
        // The sent intent is then opened in MainActivity, which must reach the image editor.
        ActivityScenario.launch<MainActivity>(sent).use {
            settle { compose.onAllNodesWithText("Edit image").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun calculatorModeComputesAndShowsDivisionByZero() {
        startService()
        compose.onNodeWithContentDescription("Task Idol").performTouchInput { longClick() }
        "12×3+4=".forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.onNodeWithText("40").assertExists()
        // AC clears the display before 8 ÷ 0 is entered.
        listOf("AC", "8", "÷", "0", "=").forEach { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("/ZERO").assertExists()
    }
}
