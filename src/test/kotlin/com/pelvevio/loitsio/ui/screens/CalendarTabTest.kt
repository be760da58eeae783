/*
 * Tests the Calendar tab against a calendar content provider registered under CalendarContract's
 * authority before each test, with device events inserted through the app's content resolver.
 * openCalendar may grant read and write calendar permissions, then launches the app, adds tasks
 * through the view model, waits for them and opens the tab. The click helpers let the app run
 * after each tap, and waitFor keeps letting it run until text appears, because Room and the
 * provider both answer asynchronously. The tests cover the month grid, the permission prompt, the
 * day log's actions, edits written back to a provider event, and reloading on resume.
 */
package com.pelvevio.loitsio.ui.screens

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.android.providers.calendar.CalendarProvider
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.viewModel
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Calendar tab from MainActivity, over the device calendar stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CalendarTabTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)
    private val app = fresh.app
    /**
     * Taken once when the test class is built, so every date in a test is measured from the same
     * day.
     */
    private val today = LocalDate.now()

    @Before
    fun deviceCalendar() {
        // Registered before any launch, so the tab's first queries already reach the provider.
        Robolectric.buildContentProvider(CalendarProvider::class.java).create(AUTHORITY)
    }

    /**
     * Converts a local date and whole hour to epoch milliseconds in the default zone.
     */
    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun addEvent(title: String, date: LocalDate): Long {
        // Each call inserts a new calendar named "Work", so every event sits in a calendar of its
        // own.
        val calendar = app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Work") })!!
        val values = ContentValues().apply {
            put(Events.CALENDAR_ID, ContentUris.parseId(calendar))
            put(Events.TITLE, title)
            // The event runs from 10:00 to 11:00 local time; the import test expects a due time of
            // 10:00.
            put(Events.DTSTART, at(date, 10))
            put(Events.DTEND, at(date, 11))
        }
        // Returns the event's row id, which the edit test uses to read the row back.
        return ContentUris.parseId(app.contentResolver.insert(Events.CONTENT_URI, values)!!)
    }

    /** Launches with [tasks] (title to due time) added, and opens the Calendar tab. */
    private fun openCalendar(granted: Boolean = true, vararg tasks: Pair<String, Long>) = run {
        if (granted) shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR)
        fresh.launch()
    }.also { scenario ->
        val vm = scenario.viewModel()
        tasks.forEach { (title, due) -> vm.addTask(title, 1, due) }
        // Waits until every added title is in the view model's state, so the tab opens with the
        // tasks already loaded.
        settle { vm.state.value.tasks.count { it.task.title in tasks.map { t -> t.first } } == tasks.size }
        fresh.tapToStart()
        click("Calendar")
    }

    private fun click(text: String, scroll: Boolean = false) {
        // onFirst, because a label such as "SAVE" can appear on more than one node; scrolling is
        // done only when asked.
        compose.onAllNodesWithText(text).onFirst().apply { if (scroll) performScrollTo() }.performClick()
        fresh.letItRun()
    }

    /** Clicks [action] on the day-log card that shows [title]. */
    private fun clickOn(title: String, action: String) {
        // Matches the action node that lies under a node with the card's title, so "EDIT" hits the
        // right card; onNode fails if it finds zero or several matches.
        compose.onNode(hasText(action) and hasAnyAncestor(hasText(title))).performScrollTo().performClick()
        fresh.letItRun()
    }

    private fun clickDay(date: LocalDate) {
        // Only clickable nodes match, so the day number in a grid cell is chosen over the same
        // number in other text.
        compose.onNode(hasText("${date.dayOfMonth}") and hasClickAction()).performClick()
        fresh.letItRun()
    }

    /** Waits for [text] on screen, letting Room and the provider answer. */
    private fun waitFor(text: String, substring: Boolean = false) = settle {
        fresh.letItRun()
        // substring lets callers match a fragment such as "/ 1 events /" inside a longer header.
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun monthGridShowsTasksAndEventsOnTheirDaysAndMovesBetweenMonths() {
        // When today is the 10th the task moves to the 11th, keeping it off today; the event day,
        // 20th or 21st, can never fall on the task day.
        val taskDay = today.withDayOfMonth(if (today.dayOfMonth == 10) 11 else 10)
        val eventDay = today.withDayOfMonth(if (today.dayOfMonth == 20) 21 else 20)
        addEvent("Team sync", eventDay)
        openCalendar(true, "Brew potion" to at(taskDay, 9), "Next month quest" to at(today.plusMonths(1).withDayOfMonth(5), 9))

        // The header counts the month's device events; only "Team sync" is in this month, so it
        // reads 1.
        waitFor("/ 1 events /", substring = true)
        clickDay(eventDay)
        waitFor("Team sync")
        clickDay(taskDay)
        waitFor("Brew potion")
        // Selecting the task's day shows only that day's items, so the event from another day is
        // gone.
        compose.onNodeWithText("Team sync").assertDoesNotExist()

        // "▶" moves to the next month, which has the task but no device events.
        click("▶")
        waitFor(DateFormatter.formatMonthYear(today.plusMonths(1)))
        waitFor("/ 0 events /", substring = true)
        clickDay(today.plusMonths(1).withDayOfMonth(5))
        waitFor("Next month quest")
        // "◀" returns to the current month, where the count is 1 again.
        click("◀")
        waitFor(DateFormatter.formatMonthYear(today))
        waitFor("/ 1 events /", substring = true)
    }

    @Test
    fun withoutPermissionThePromptAsksAndAGrantShowsTheEvents() {
        addEvent("Team sync", today)
        val scenario = openCalendar(granted = false)
        // Without the permissions the prompt shows and no device events are read.
        compose.onNodeWithText("Allow calendar access", substring = true).assertExists()
        compose.onNodeWithText("Team sync").assertDoesNotExist()

        // "ALLOW" must request exactly READ_CALENDAR and WRITE_CALENDAR, checked below.
        click("ALLOW")
        // The system asks; once granted, the app re-reads the permission as its window regains focus.
        scenario.onActivity { activity ->
            assertEquals(listOf(READ_CALENDAR, WRITE_CALENDAR), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR)
            activity.onWindowFocusChanged(true)
        }
        waitFor("Team sync")
        compose.onNodeWithText("Allow calendar access", substring = true).assertDoesNotExist()
    }

    @Test
    fun dayLogCompletesReopensEditsMovesUndatesAndImports() {
        addEvent("Market", today)
        val scenario = openCalendar(true, "Brew potion" to at(today, 9), "Sweep floor" to at(today, 12))
        val vm = scenario.viewModel()
        fun task(title: String) = vm.state.value.tasks.firstOrNull { it.task.title == title }?.task
        waitFor("Brew potion")
        // The XP before completion, so the DONE step can be shown to add some.
        val xp = vm.state.value.xp

        // DONE completes the task and must raise XP; the completed section then lists it.
        clickOn("Brew potion", "DONE")
        settle { vm.completedTasks.value.any { it.title == "Brew potion" } && vm.state.value.xp > xp }
        waitFor("QUESTS COMPLETED")
        clickOn("Brew potion", "REOPEN")
        settle { task("Brew potion") != null }
        // The reopen already took its reward back, so there is no completion left to undo.
        assertFalse(vm.state.value.canUndoLastCompletion)

        waitFor("Brew potion")
        // EDIT opens an editor whose text field holds the title.
        clickOn("Brew potion", "EDIT")
        compose.onNode(hasSetTextAction() and hasText("Brew potion")).performTextReplacement("Brew elixir")
        // "+1 DAY" shifts the due date to tomorrow at the same 09:00, as the wait below checks.
        click("+1 DAY", scroll = true)
        click("SAVE", scroll = true)
        settle { task("Brew elixir")?.dueDate == at(today.plusDays(1), 9) }

        waitFor("Sweep floor")
        // UNDATE clears the due date but keeps the task.
        clickOn("Sweep floor", "UNDATE")
        settle { task("Sweep floor")?.dueDate == null }

        // IMPORT turns the device event into a task due at the event's 10:00 start, in category
        // "Calendar".
        clickOn("Market", "IMPORT")
        settle { vm.state.value.tasks.any { it.task.title == "Market" && it.task.dueDate == at(today, 10) && it.task.category == "Calendar" } }
    }

    @Test
    fun editingADeviceEventWritesTheProviderRow() {
        val eventId = addEvent("Team sync", today)
        openCalendar()
        waitFor("Team sync")

        clickOn("Team sync", "EDIT")
        compose.onNode(hasSetTextAction() and hasText("Team sync")).performTextReplacement("Team retro")
        click("SAVE", scroll = true)
        waitFor("Team retro")
        // Reads the provider row by the stored event id, showing the edit was written to the
        // device calendar and not only to the screen.
        app.contentResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), arrayOf(Events.TITLE), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Team retro", it.getString(0))
        }
    }

    @Test
    fun returningToTheAppReloadsTheDeviceEvents() {
        val scenario = openCalendar()
        waitFor("/ 0 events /", substring = true)
        // The event is added after the tab has loaded, so it only appears if the app reads the
        // provider again.
        addEvent("Late addition", today)
        // Moving to STARTED pauses the resumed activity, and RESUMED brings it back, which is what
        // makes the app reload the events.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Late addition")
    }
}
