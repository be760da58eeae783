/*
 * Exercises the Notes tab end to end through MainActivity. Most tests open a fresh install and
 * create a note through the dialog with openNotesAndAdd, then edit, delete and undo, copy and
 * share, convert, or link it. Database writes land on other threads, so settleOn waits for a
 * condition on the main view model's state and then lets the UI catch up. The camera test swaps
 * Room's disk IO executor for one whose thread has a Looper, and restores the default in a finally
 * block so later tests run on the usual executor.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.answerCamera
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.MainActivity
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewModel
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Notes tab from MainActivity: add, edit, images, delete and undo, copy and share, convert, link to a task. */
@RunWith(RobolectricTestRunner::class)
class NotesTabTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)

    /**
     * Text fields expose their label as text, so the label picks out the field.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Waits for the view model's Room work, then lets the screen catch up. */
    private fun settleOn(scenario: ActivityScenario<MainActivity>, until: (MainState) -> Boolean) {
        val vm = scenario.viewModel()
        settle { until(vm.state.value) }
        fresh.letItRun()
    }


    /**
     * Clicks through the semantics action instead of a touch, so buttons below the visible area
     * still respond.
     */
    private fun press(description: String) {
        compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
        fresh.letItRun()
    }

    /** Opens the Notes tab of a fresh install and adds "Groceries" with two blocks, linked to [task] if given. */
    private fun openNotesAndAdd(task: String? = null) = fresh.launch().also {
        fresh.tapToStart()
        fresh.click("Notes")
        fresh.click("+")
        field("Title").performTextInput("Groceries")
        field("Content 1").performTextInput("milk")
        // The dialog runs past Robolectric's small screen, so its lower buttons take the click action.
        compose.onNodeWithContentDescription("Add new note block").performSemanticsAction(SemanticsActions.OnClick)
        // The second block's field exists only after the add action above.
        field("Content 2").performTextInput("bread")
        if (task != null) {
            // Opens the task picker from the link field, then chooses the task by its title.
            compose.onNodeWithText("No linked task").performSemanticsAction(SemanticsActions.OnClick)
            fresh.letItRun()
            fresh.click(task)
        }
        compose.onNodeWithContentDescription("Save").performSemanticsAction(SemanticsActions.OnClick)
        // Returns only once the note has reached the view model's state.
        settleOn(it) { state -> state.notes.isNotEmpty() }
    }

    @Test
    fun addedNoteShowsInTheTabAndEditsInPlace() {
        val scenario = openNotesAndAdd()
        listOf("Groceries", "milk", "bread").forEach { compose.onNodeWithText(it).assertExists() }
        // ✎ opens the edit dialog for the only note.
        fresh.click("✎")
        field("Title").performTextReplacement("Shopping")
        compose.onNodeWithContentDescription("Save").performSemanticsAction(SemanticsActions.OnClick)
        // single() also fails if editing added a second note instead of changing the first.
        settleOn(scenario) { state -> state.notes.single().title == "Shopping" }
        compose.onNodeWithText("Shopping").assertExists()
        compose.onNodeWithText("Groceries").assertDoesNotExist()
        // The card copies the note as it is now.
        compose.onNodeWithText("Shopping").performTouchInput { longClick() }
        fresh.letItRun()
        // Title and blocks are joined by blank lines.
        assertEquals("Shopping\n\nmilk\n\nbread", fresh.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun deletedNoteComesBackWithUndo() {
        val scenario = openNotesAndAdd()
        // - asks for confirmation; the note goes only after Confirm.
        fresh.click("-")
        fresh.click("Confirm")
        settleOn(scenario) { state -> state.notes.isEmpty() }
        // Searched in the unmerged tree so text inside merged card nodes is also checked.
        compose.onNodeWithText("Groceries", useUnmergedTree = true).assertDoesNotExist()
        fresh.click("UNDO")
        settleOn(scenario) { state -> state.notes.isNotEmpty() }
        compose.onNodeWithText("Groceries", useUnmergedTree = true).assertExists()
    }

    @Test
    fun copyAndShareCarryTitleAndBlocks() {
        val scenario = openNotesAndAdd()
        compose.onNodeWithText("Groceries").performTouchInput { longClick() }
        fresh.letItRun()
        val clipboard = fresh.app.getSystemService(ClipboardManager::class.java)
        assertEquals("Groceries\n\nmilk\n\nbread", clipboard!!.primaryClip!!.getItemAt(0).text)
        // ↑ shares the note; Robolectric records the started intent and nextStartedActivity takes
        // it.
        fresh.click("↑")
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The typed getParcelableExtra exists only on newer API levels, so the deprecated
            // overload is used.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // Share carries the same text that was copied.
            assertEquals("Groceries\n\nmilk\n\nbread", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun convertedNoteAppearsInTheTasksTab() {
        val scenario = openNotesAndAdd()
        // → converts the note into a task with the note's title.
        fresh.click("→")
        settleOn(scenario) { state -> state.tasks.any { it.task.title == "Groceries" } }
        fresh.click("Tasks")
        // Scrolling fails when no node has the text, so the scroll itself is the check that the
        // task shows.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Groceries"))
    }

    @Test
    fun noteLinkedToATaskIsFoundFromTheTask() {
        val scenario = fresh.launch()
        // Priority 1 with no due date; !! requires the add to return an id.
        val taskId = scenario.viewModel().addTask("Water the herbs", 1, null)!!
        fresh.letItRun()
        // The task is created in a first launch, which is closed so the note is added in a new
        // one.
        scenario.close()
        val vm = openNotesAndAdd(task = "Water the herbs").viewModel()
        // The link is checked both in the data, by task id, and on screen, by the task title.
        assertEquals(listOf("Groceries"), vm.getNotesForTask(taskId).map { it.title })
        compose.onNodeWithText("Water the herbs").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraImageIsKeptWithTheNoteEditedAndDeleted() {
        // The test's composition dispatcher resumes the dialog's coroutines on Room's thread (a
        // device resumes them on the main thread), so that thread needs a Looper for their toasts.
        val io = Executors.newSingleThreadExecutor { job -> Thread { Looper.prepare(); job.run() } }
        // Only disk IO is redirected; the other executor calls keep DefaultTaskExecutor's
        // behaviour.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = io.execute(runnable)
        })
        // Reset in finally so a failing run does not leave later tests on this executor.
        try { attachEditAndDeleteAnImage() } finally { ArchTaskExecutor.getInstance().setDelegate(null); io.shutdown() }
    }

    private fun attachEditAndDeleteAnImage() {
        val scenario = fresh.launch()
        fresh.tapToStart()
        fresh.click("Notes")
        fresh.click("+")
        field("Title").performTextInput("Sketch")
        press("Attach camera photo")
        scenario.answerCamera()
        // Waits, letting the app run between checks, until the dialog reports one stored image.
        settle { fresh.letItRun(); compose.onAllNodesWithText("Stored images: 1").fetchSemanticsNodes().isNotEmpty() }
        press("Save")
        settleOn(scenario) { state -> state.notes.isNotEmpty() }
        val dao = LoitsioDatabase.getInstance(fresh.app).noteImageDao()
        // The image row is found by the saved note's id; single() requires exactly one.
        val photo = runBlocking { dao.forNote(scenario.viewModel().state.value.notes.single().id) }.single()
        // The stored size must be the captured picture's 8 by 6.
        assertEquals(8 to 6, photo.width to photo.height)

        fresh.click("✎")
        // Edit opens the image editor on the stored picture.
        compose.onNodeWithText("Edit").performSemanticsAction(SemanticsActions.OnClick)
        fresh.letItRun()
        // The image editor's Save is a text button; the note dialog's is an icon.
        compose.onNode(hasText("Save") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // Saving an edit stores the image under a new encrypted file name, which is what this wait
        // detects.
        settle { fresh.letItRun(); runBlocking { dao.forNote(photo.noteId) }.single().encryptedFileName != photo.encryptedFileName }
        press("Delete image")
        // Deleting the image removes its row for the note.
        settle { fresh.letItRun(); runBlocking { dao.forNote(photo.noteId) }.isEmpty() }
    }
}
