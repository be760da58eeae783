/*
 * Drives the task detail dialog end to end under Robolectric. Before each test, one task titled
 * "Brew potion" is added through the view model, the Tasks tab is opened and the task's card is
 * tapped. Each test then acts on dialog nodes and checks the repository, the Room tables or the
 * shadowed system services. The helpers match only nodes under a dialog, fire clicks as semantics
 * actions and let the app run after each one, so that Room writes and state flows land before the
 * next step. Results are waited on through settle rather than asserted at once, because saves
 * finish asynchronously.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.answerCamera
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewModel
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The task details dialog from MainActivity: a task tapped in the Tasks tab, edited and saved. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskDetailDialogTest {
    /**
     * The compose rule has the lower order, so it wraps FreshApp, which is handed the compose rule
     * and needs it to be set up first.
     */
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)
    /**
     * Lazy, so the activity launches on first use inside openTheTask, after both rules are
     * applied, rather than when the test class is constructed.
     */
    private val scenario by lazy { fresh.launch() }
    private val vm by lazy { scenario.viewModel() }
    /**
     * Set in openTheTask; task, timers and images all read it, so none of them may run before
     * setup.
     */
    private lateinit var id: String

    @Before
    fun openTheTask() {
        // Priority 2 and no due date; the !! fails setup at once if addTask returns null instead
        // of an id.
        id = vm.addTask("Brew potion", 2, null, subtaskTitles = emptyList())!!
        // Waits until the repository holds the task, so the list has a card to tap.
        settle { task() != null }
        fresh.tapToStart()
        fresh.click("Tasks")
        open("Brew potion")
    }

    /**
     * Reads the current snapshot of the repository's tasks; it gives null once the task is gone,
     * which the delete test relies on.
     */
    private fun task() = vm.taskRepository.tasks.value.firstOrNull { it.id == id }
    /**
     * loadTaskTimers is run inside runBlocking, so the test thread gets the timer rows back
     * directly.
     */
    private fun timers() = runBlocking { vm.loadTaskTimers(id) }
    /**
     * Reads the image rows straight from the Room DAO, bypassing the view model, so the photo test
     * sees exactly what was stored.
     */
    private fun images() = runBlocking { LoitsioDatabase.getInstance(fresh.app).taskImageDao().forTask(id) }
    /**
     * Returns settle's result for the check, then lets the app run once more so the UI catches up
     * with the data.
     */
    private fun until(check: () -> Boolean) = settle(check).also { fresh.letItRun() }

    /** Taps the task's card in the list, as a user opens its details. */
    private fun open(title: String) {
        // onFirst, because a title can appear on more than one node; after the clone test, for
        // example, two cards share it.
        compose.onAllNodesWithText(title).onFirst().performClick()
        fresh.letItRun()
        // Checks the view model's flag, so a tap that missed the card fails here rather than in a
        // later step.
        assertTrue(vm.state.value.isTaskDetailVisible)
    }

    /**
     * The ancestor check keeps out the task list behind the dialog, where the same title also
     * shows.
     */
    private fun inDialog(matcher: SemanticsMatcher) = compose.onAllNodes(matcher and hasAnyAncestor(isDialog()))
    // The dialog runs past Robolectric's screen, so its lower buttons take the click action.
    private fun press(matcher: SemanticsMatcher, index: Int = 0) =
        inDialog(matcher and hasClickAction())[index].performSemanticsAction(SemanticsActions.OnClick).also { fresh.letItRun() }
    /**
     * The index picks among clickable nodes with the same text; "Tomorrow" at index 1 is the
     * second such button.
     */
    private fun click(text: String, index: Int = 0) = press(hasText(text), index)
    /**
     * Finds the editable field by its current text, or by its label when empty, such as
     * "Description", and replaces the whole content.
     */
    private fun type(current: String, text: String) = inDialog(hasSetTextAction() and hasText(current)).onFirst().performTextReplacement(text)
    private fun role(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)

    @Test
    fun editedFieldsAreSavedAndShownInTheListAndWhenTheTaskReopens() {
        // A refused empty title closes the dialog; its message does not come back on reopening.
        type("Brew potion", "")
        press(hasContentDescription("Save"))
        assertFalse(vm.state.value.isTaskDetailVisible)
        open("Brew potion")
        inDialog(hasText("Task title cannot be empty.")).assertCountEquals(0)
        type("Brew potion", "Brew a stronger potion")
        type("Description", "Twice the herbs")
        type("General", "Work")
        // Sets priority 3, checked below as saved.priority.
        click("P3")
        // Opens the date picker, pages on with "SIGUIENTE" and confirms with "Done" without
        // choosing a day; the saved due date is then today at 23:59 local time.
        click("Pick date"); click("SIGUIENTE"); click("Done")
        // The second "Tomorrow" button; its result shows up as expiresAt at the last millisecond
        // of tomorrow.
        click("Tomorrow", 1)
        // OK accepts the time picker as it opened, which the assertion below shows is midnight of
        // the picked day.
        click("+ Reminder"); click("OK")
        type("Reminder label", "Stir")
        // "Alarm sound" is the checkbox with no text of its own; AM and PM are the clock's.
        press(isToggleable() and role(Role.Checkbox) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)); click("Done")
        // Turns on the first switch in the dialog, then picks weekly repetition; checked as
        // respawn true with WEEKLY mode.
        press(role(Role.Switch)); click("Weekly")
        press(hasContentDescription("Save"))

        // Waits on the new title, since the save is asynchronous; the other fields are read only
        // after it lands.
        until { task()!!.title == "Brew a stronger potion" }
        val saved = task()!!
        val today = LocalDate.now()
        assertEquals(listOf("Twice the herbs", "Work", 3), listOf(saved.description, saved.category, saved.priority))
        // Today at 23:59:00 local time, in epoch milliseconds, the time the due date is saved
        // with.
        assertEquals(today.atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.dueDate)
        // Tomorrow at 23:59:59.999 local time, the end of that day.
        assertEquals(today.plusDays(1).atTime(23, 59, 59, 999_000_000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.expiresAt)
        // A P3 task's reminder starts as an alarm, here unticked; the time picker opens at midnight of the picked day.
        assertEquals(listOf("Stir" to false), saved.reminders.map { it.label to it.isAlarm })
        assertEquals(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.reminders[0].timeMillis)
        assertEquals(true to TaskRespawnMode.WEEKLY, saved.respawn to saved.respawnMode)
        assertFalse(vm.state.value.isTaskDetailVisible)
        // Reopening reads the saved task back into the fields, so the new title and description
        // must be in the dialog's text fields.
        open("Brew a stronger potion")
        inDialog(hasSetTextAction() and hasText("Brew a stronger potion")).onFirst().assertExists()
        inDialog(hasSetTextAction() and hasText("Twice the herbs")).onFirst().assertExists()
    }

    @Test
    fun aDueDateKeepsItsDayThroughThePickerInAZoneAheadOfUtc() {
        // The date picker counts days in UTC, where 08:00 in Tokyo is still the day before.
        val zone = TimeZone.getDefault()
        // Tokyo is UTC+9 with no daylight saving, so a local 08:00 falls on the previous UTC day;
        // the old zone is restored in finally so later tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            // 10 Jan 2027 08:00 in Tokyo is 9 Jan 2027 23:00 UTC, which is the case the picker
            // must not shift by a day.
            val due = LocalDate.of(2027, 1, 10).atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val other = vm.addTask("Sweep floor", 1, due, subtaskTitles = emptyList())!!
            // Closes the dialog opened in openTheTask, so the list is reachable for tapping the
            // new task.
            vm.hideTaskDetail()
            until { vm.taskRepository.tasks.value.any { it.id == other } }
            open("Sweep floor")
            // Confirms the picker without changing the day; the saved value must still be the same
            // epoch millis, including the 08:00 time.
            click("Pick date"); click("SIGUIENTE"); click("Done")
            press(hasContentDescription("Save"))
            until { !vm.state.value.isTaskDetailVisible }
            assertEquals(due, vm.taskRepository.tasks.value.single { it.id == other }.dueDate)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun subtasksAreAddedTickedRenamedAndDeleted() {
        // Adds one subtask with the default title "New subtask".
        click("+ Add")
        until { task()!!.subtasks.map { it.title } == listOf("New subtask") }
        // The subtask's checkbox is the first toggleable checkbox in the dialog.
        press(isToggleable() and role(Role.Checkbox))
        until { task()!!.subtasks[0].completed }
        // Renames by editing the field that holds the default title.
        type("New subtask", "Grind herbs")
        until { task()!!.subtasks[0].title == "Grind herbs" }
        press(hasContentDescription("Remove"))
        until { task()!!.subtasks.isEmpty() }
    }

    @Test
    fun aCameraPhotoIsAttachedEditedSavedToTheGalleryAndShared() {
        click("\uD83D\uDCF7")
        scenario.answerCamera()
        // Waits for both the stored image row and the image's "Notes" button, so the dialog has
        // shown the photo before it is used.
        until { images().size == 1 && inDialog(hasText("Notes") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val photo = images()[0]
        // The captured picture is stored as 8 by 6 pixels; the pixel checks below rely on this
        // size.
        assertEquals(8 to 6, photo.width to photo.height)

        // This first "Save" writes the photo to the gallery; single() fails if more or fewer than
        // one MediaStore insert happened.
        click("Save")
        scenario.onActivity { activity ->
            val gallery = shadowOf(activity.contentResolver).insertStatements.single()
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.uri)
            assertEquals("loitsio_${photo.id}.png", gallery.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        }
        click("Notes")
        // A stroke across the middle of the preview, which sits below the Width and Height fields,
        // lands across the middle of the saved picture.
        inDialog(hasSetTextAction() and hasText("Width")).onFirst().performTouchInput {
            // Touch coordinates are relative to the Width field, so y lies 118dp below its top,
            // and x runs from the field's centre to half a width past its right edge.
            val y = height + 118.dp.toPx()
            swipe(Offset(width * 0.5f, y), Offset(width * 1.5f, y))
        }
        // The image editor's own Save is the last one on screen.
        inDialog(hasText("Save") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        // An edit writes a new encrypted file, so the row's file name changes; waiting on that
        // shows the edit was stored.
        until { images().single().encryptedFileName != photo.encryptedFileName }
        val edited = images().single()
        // Decrypts the stored bytes and decodes them as a bitmap to read its pixels.
        val picture = EncryptedTaskImageStore(fresh.app).open(edited.encryptedFileName).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Red across the middle columns, none at the edges.
        assertEquals(listOf(0, 0xFF0000, 0), listOf(0, 4, 7).map { picture.getPixel(it, 3) and 0xFFFFFF })

        // Sharing hands a decrypted copy to the chooser; the task keeps its image.
        press(hasContentDescription("Share"))
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            // The app starts a chooser whose EXTRA_INTENT is the send intent carrying the image as
            // EXTRA_STREAM.
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) != null)
        }
        fresh.letItRun()
        // Sharing must neither add nor remove rows: the list is still only the edited image.
        assertEquals(listOf(edited), images())
        inDialog(hasContentDescription("Share")).assertCountEquals(1)
    }

    @Test
    fun aTimeTrackerIsAddedRunRenamedAndDeleted() {
        // "+" adds a tracker named "Tracker 1".
        click("+")
        until { timers().map { it.name } == listOf("Tracker 1") }
        click("Start")
        until { timers()[0].isRunning }
        // The shown time is taken from the wall clock at each one-second tick of the dialog.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(1_500)
        inDialog(hasText("00:00:01")).onFirst().assertExists()
        click("Stop")
        until { !timers()[0].isRunning }
        // At least a second of real time passed while running, so elapsed is 1000 ms or more.
        assertTrue(timers()[0].elapsedMillis >= 1_000)
        type("Tracker 1", "Brewing")
        until { timers()[0].name == "Brewing" }
        // Start and Stop keep the new name.
        click("Start")
        until { timers()[0].isRunning }
        click("Stop")
        until { !timers()[0].isRunning }
        assertEquals("Brewing", timers()[0].name)
        // "-" deletes the tracker.
        click("-")
        until { timers().isEmpty() }
    }

    @Test
    fun theTaskIsClonedFromTheDialog() {
        // "A" clones the task: the repository then holds two tasks with that title, the dialog
        // closes and the list shows two cards.
        click("A")
        until { vm.taskRepository.tasks.value.count { it.title == "Brew potion" } == 2 }
        assertFalse(vm.state.value.isTaskDetailVisible)
        assertEquals(2, compose.onAllNodesWithText("Brew potion").fetchSemanticsNodes().size)
    }

    @Test
    fun theTaskIsDeletedFromTheDialog() {
        // "X" deletes the task; both the repository and the list must then lack it.
        click("X")
        until { task() == null }
        compose.onAllNodesWithText("Brew potion").assertCountEquals(0)
    }

    @Test
    fun aNoteWrittenFromTheTaskIsLinkedToIt() {
        type("Description", "Use moonwater")
        // "AI" saves the description as a note linked to the task.
        click("AI")
        until { vm.getNotesForTask(id).map { it.content } == listOf("Use moonwater") }
        // A note of several blocks shows its first block.
        vm.saveNote("Supplies", listOf("rope", "lamp oil"), id)
        until { vm.getNotesForTask(id).size == 2 }
        open("Brew potion")
        // The note's text also sits in the Description field, so matching only nodes without a
        // text action picks the note's own display.
        inDialog(hasText("Use moonwater") and !hasSetTextAction()).onFirst().assertExists()
        // The "Supplies" note shows "rope", its first block.
        inDialog(hasText("rope")).onFirst().assertExists()
    }

    @Test
    fun theTaskIsCompletedAndRepeatedFromTheDialog() {
        click("Complete")
        until { vm.completedTasks.value.any { it.id == id } }
        // The completed task has left the active list, so its dialog is reopened through the view
        // model.
        vm.showTaskDetail(id)
        fresh.letItRun()
        click("Repeat Quest")
        // "Repeat Quest" brings back an active task with the same title.
        until { vm.taskRepository.tasks.value.any { it.title == "Brew potion" } }
    }
}
