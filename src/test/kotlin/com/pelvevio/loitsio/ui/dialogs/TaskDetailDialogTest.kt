package com.pelvevio.loitsio.ui.dialogs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelvevio.loitsio.MainViewModelFactory
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.LoitsioDatabaseTest
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The task details dialog as MainScreen opens it, over the real MainViewModel and database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskDetailDialogTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var controller: ActivityController<ComponentActivity>
    private lateinit var vm: MainViewModel
    private lateinit var id: String

    @Before
    fun openTheDialog() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        vm = MainViewModelFactory(app).create(MainViewModel::class.java)
        id = vm.addTask("Brew potion", 2, null, subtaskTitles = emptyList())!!
        until { task() != null }
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val sounds = SoundManager(controller.get())
        controller.get().setContent {
            val state by vm.state.collectAsState()
            val completed by vm.completedTasks.collectAsState()
            if (state.isTaskDetailVisible) TaskDetailDialog(state, completed, vm, sounds)
        }
        reopen()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        LoitsioDatabaseTest().closeDatabase()
    }

    private fun task() = vm.taskRepository.tasks.value.firstOrNull { it.id == id }
    private fun timers() = runBlocking { vm.loadTaskTimers(id) }
    private fun images() = runBlocking { LoitsioDatabase.getInstance(app).taskImageDao().forTask(id) }
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    private fun reopen() = vm.showTaskDetail(id).also { compose.waitForIdle() }
    private fun press(matcher: SemanticsMatcher, index: Int = 0) =
        compose.onAllNodes(matcher and hasClickAction())[index].performSemanticsAction(SemanticsActions.OnClick).also { compose.waitForIdle() }
    private fun click(text: String, index: Int = 0) = press(hasText(text), index)
    private fun type(current: String, text: String) = compose.onNode(hasSetTextAction() and hasText(current)).performTextReplacement(text)
    private fun role(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)

    @Test
    fun editedFieldsAreSavedAndShownWhenTheTaskReopens() {
        type("Brew potion", "Brew a stronger potion")
        type("Description", "Twice the herbs")
        type("General", "Work")
        click("P3")
        click("Pick date"); click("SIGUIENTE"); click("Done")
        click("Tomorrow", 1)
        click("+ Reminder"); click("OK")
        type("Reminder label", "Stir"); click("Done")
        press(role(Role.Switch)); click("Weekly")
        press(hasContentDescription("Save"))

        until { task()!!.title == "Brew a stronger potion" }
        val saved = task()!!
        val today = LocalDate.now()
        assertEquals(listOf("Twice the herbs", "Work", 3), listOf(saved.description, saved.category, saved.priority))
        assertEquals(today.atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.dueDate)
        assertEquals(today.plusDays(1).atTime(23, 59, 59, 999_000_000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.expiresAt)
        // A P3 task's reminder starts as an alarm; the time picker opens at midnight of the picked day.
        assertEquals(listOf("Stir" to true), saved.reminders.map { it.label to it.isAlarm })
        assertEquals(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.reminders[0].timeMillis)
        assertEquals(true to TaskRespawnMode.WEEKLY, saved.respawn to saved.respawnMode)
        assertFalse(vm.state.value.isTaskDetailVisible)
        reopen()
        compose.onNode(hasSetTextAction() and hasText("Brew a stronger potion")).assertExists()
    }

    @Test
    fun subtasksAreAddedTickedRenamedAndDeleted() {
        click("+ Add")
        until { task()!!.subtasks.map { it.title } == listOf("New subtask") }
        press(isToggleable() and role(Role.Checkbox))
        until { task()!!.subtasks[0].completed }
        type("New subtask", "Grind herbs")
        until { task()!!.subtasks[0].title == "Grind herbs" }
        press(hasContentDescription("Remove"))
        until { task()!!.subtasks.isEmpty() }
    }

    @Test
    fun aCameraPhotoIsAttachedEditedAndSharedOutOfTheTask() {
        val activity = controller.get()
        click("\uD83D\uDCF7")
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(target)!!.use {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        until { images().size == 1 }
        val photo = images()[0]
        assertEquals(8 to 6, photo.width to photo.height)

        until { compose.onAllNodes(hasText("Notes") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        click("Notes")
        compose.onAllNodes(hasText("Save") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        until { images().single().encryptedFileName != photo.encryptedFileName }

        press(hasContentDescription("Share"))
        until { images().isEmpty() }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aTimeTrackerIsAddedRunRenamedAndDeleted() {
        click("+")
        until { timers().map { it.name } == listOf("Tracker 1") }
        click("Start")
        until { timers()[0].isRunning }
        // The shown time is taken from the wall clock at each one-second tick of the dialog.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(1_500)
        compose.onNode(hasText("00:00:01")).assertExists()
        click("Stop")
        until { !timers()[0].isRunning }
        assertTrue(timers()[0].elapsedMillis >= 1_000)
        type("Tracker 1", "Brewing")
        until { timers()[0].name == "Brewing" }
        click("-")
        until { timers().isEmpty() }
    }

    @Test
    fun theTaskIsClonedFromTheDialog() {
        click("A")
        until { vm.taskRepository.tasks.value.count { it.title == "Brew potion" } == 2 }
        assertFalse(vm.state.value.isTaskDetailVisible)
    }

    @Test
    fun theTaskIsDeletedFromTheDialog() {
        click("X")
        until { task() == null }
    }

    @Test
    fun aNoteWrittenFromTheTaskIsLinkedToIt() {
        type("Description", "Use moonwater")
        click("AI")
        until { vm.getNotesForTask(id).map { it.content } == listOf("Use moonwater") }
        reopen()
        compose.onNode(hasText("Use moonwater") and !hasSetTextAction()).assertExists()
    }

    @Test
    fun theTaskIsCompletedAndRepeatedFromTheDialog() {
        click("Complete")
        until { vm.completedTasks.value.any { it.id == id } }
        reopen()
        click("Repeat Quest")
        until { vm.taskRepository.tasks.value.any { it.title == "Brew potion" } }
    }
}
