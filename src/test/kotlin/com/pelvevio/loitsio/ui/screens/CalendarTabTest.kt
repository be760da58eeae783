package com.pelvevio.loitsio.ui.screens

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.os.Looper
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.android.providers.calendar.CalendarProvider
import com.pelvevio.loitsio.MainViewModelFactory
import com.pelvevio.loitsio.data.local.LoitsioDatabaseTest
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.ui.dialogs.EditCalendarEventDialog
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The calendar tab composed with the real view model, over the calendar provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CalendarTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val today = LocalDate.now()
    private lateinit var vm: MainViewModel

    @Before
    fun start() {
        Robolectric.buildContentProvider(CalendarProvider::class.java).create(AUTHORITY)
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        runBlocking { SettingsDataStore.getInstance(app).markStarterTasksSeeded() }
        vm = MainViewModelFactory(app).create(MainViewModel::class.java)
    }

    @After
    fun closeDatabase() = LoitsioDatabaseTest().closeDatabase()

    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun addEvent(title: String, date: LocalDate): Long {
        val calendar = app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Work") })!!
        val values = ContentValues().apply {
            put(Events.CALENDAR_ID, ContentUris.parseId(calendar))
            put(Events.TITLE, title)
            put(Events.DTSTART, at(date, 10))
            put(Events.DTEND, at(date, 11))
        }
        return ContentUris.parseId(app.contentResolver.insert(Events.CONTENT_URI, values)!!)
    }

    private fun addTask(title: String, due: Long): String = vm.addTask(title, 1, due)!!.also { id -> waitFor { task(id) != null } }

    private fun task(id: String) = vm.taskRepository.tasks.value.firstOrNull { it.id == id }

    /** Also runs the main looper, where the view model's coroutines resume. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitForText(text: String) = waitFor { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Composes the tab as MainScreen does, with the edit dialog; asking for permission grants it. */
    private fun show(granted: MutableState<Boolean> = mutableStateOf(true)) {
        vm.setCalendarPermissionGranted(granted.value)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val state by vm.state.collectAsState()
            val completed by vm.completedTasks.collectAsState()
            CalendarTabContent(state, completed, vm, SoundManager(app), { _, _ -> }, granted.value) {
                vm.setCalendarPermissionGranted(true)
                granted.value = true
            }
            if (state.isEditCalendarEventVisible) EditCalendarEventDialog(state, vm)
        }
    }

    @Test
    fun permissionPromptThenMonthGridShowsTasksAndEventsOnTheirDays() {
        val taskDay = today.withDayOfMonth(if (today.dayOfMonth == 10) 11 else 10)
        val eventDay = today.withDayOfMonth(if (today.dayOfMonth == 20) 21 else 20)
        addEvent("Team sync", eventDay)
        addTask("Brew potion", at(taskDay, 9))
        addTask("Next month quest", at(today.plusMonths(1).withDayOfMonth(5), 9))
        show(mutableStateOf(false))

        waitForText("1 due / 0 events / 0 done")
        click("ALLOW")
        waitForText("1 due / 1 events / 0 done")
        click("${eventDay.dayOfMonth}")
        waitForText("Team sync")
        click("${taskDay.dayOfMonth}")
        waitForText("Brew potion")

        click("▶")
        waitForText(DateFormatter.formatMonthYear(today.plusMonths(1)))
        waitForText("1 due / 0 events / 0 done")
        click("◀")
        waitForText("1 due / 1 events / 0 done")

        // What onResume does: a refresh reloads the month from the provider.
        addEvent("Late addition", eventDay)
        vm.refreshCalendar()
        waitForText("1 due / 2 events / 0 done")
    }

    @Test
    fun dayLogCompletesReopensEditsMovesUndatesSelectsAndImports() {
        val id = addTask("Brew potion", at(today, 9))
        show()
        waitForText("Brew potion")
        val xp = vm.state.value.xp
        compose.onNodeWithText("Brew potion").performTouchInput { longClick(Offset(4f, 4f)) }
        waitFor { id in vm.state.value.selectedTaskIds }
        click("DONE")
        waitFor { vm.completedTasks.value.any { it.id == id } && vm.state.value.xp > xp }
        // An achievement the completion unlocked keeps its reward; the task's own XP is taken back.
        val xpDone = vm.state.value.xp
        click("REOPEN")
        waitFor { task(id) != null && vm.state.value.xp < xpDone }

        click("EDIT")
        compose.onNode(hasSetTextAction() and hasText("Brew potion")).performTextReplacement("Brew elixir")
        click("+1 DAY")
        click("SAVE")
        waitFor { task(id)?.title == "Brew elixir" }
        assertEquals(at(today.plusDays(1), 9), task(id)!!.dueDate)

        val undated = addTask("Sweep floor", at(today, 12))
        waitForText("Sweep floor")
        click("UNDATE")
        waitFor { task(undated)?.dueDate == null }

        addEvent("Market", today)
        vm.refreshCalendar()
        waitForText("Market")
        click("IMPORT")
        waitFor { vm.taskRepository.tasks.value.any { it.title == "Market" && it.dueDate == at(today, 10) && it.category == "Calendar" } }
    }

    @Test
    fun editingADeviceEventWritesTheProviderRow() {
        val eventId = addEvent("Team sync", today)
        vm.setCalendarWritePermissionGranted(true)
        show()
        waitForText("Team sync")

        click("EDIT")
        compose.onNode(hasSetTextAction() and hasText("Team sync")).performTextReplacement("Team retro")
        click("SAVE")
        waitFor { !vm.state.value.isEditCalendarEventVisible }
        val uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId)
        app.contentResolver.query(uri, arrayOf(Events.TITLE, Events.DTSTART), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Team retro", it.getString(0))
            assertEquals(at(today, 10), it.getLong(1))
        }
        waitForText("Team retro")
    }
}
