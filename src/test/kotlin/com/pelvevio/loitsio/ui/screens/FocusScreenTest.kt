/*
 * Runs focus sessions from the Focus tab and checks what the app hands to
 * FocusRunForegroundService. Time moves by idling the Robolectric main looper, and serviceIntents
 * drains the queue of started services, so each call sees only intents sent since the previous
 * one. The first test builds the service from the latest start intent to read its foreground
 * notification, then pauses, resumes and cancels for partial XP computed with FocusRunEngine. The
 * second completes a five-minute custom run aimed at a provider event and checks XP, minutes, the
 * completed-event row and the completion notification.
 */
package com.pelvevio.loitsio.ui.screens

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.android.providers.calendar.CalendarProvider
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.domain.focus.FocusRunEngine
import com.pelvevio.loitsio.service.FocusRunForegroundService
import com.pelvevio.loitsio.service.LoitsioNotificationHelper
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.viewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Focus tab from MainActivity: a run with its service notification, pause, cancel and finish. */
@RunWith(RobolectricTestRunner::class)
class FocusScreenTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)
    private val app = fresh.app


    private fun pickTarget(label: String) {
        // The target list runs past Robolectric's small screen, so the option takes the click action.
        compose.onNodeWithText(label, substring = true).performSemanticsAction(SemanticsActions.OnClick)
        fresh.letItRun()
    }

    /** Moves the clock on by [seconds], as the running timer sees it. */
    private fun advance(seconds: Long) {
        // idleFor moves the main looper's clock on and runs the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        fresh.letItRun()
    }

    /** The focus service intents the app sent since the last call. */
    private fun serviceIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == FocusRunForegroundService::class.java.name }.toList()

    @Test
    fun runShowsItsFallingTimeInTheServiceNotificationPausesAndCancelsWithPartialXp() {
        val scenario = fresh.launch()
        val vm = scenario.viewModel()
        vm.addTask("Write the report", 2, null)
        settle { vm.state.value.tasks.any { it.task.title == "Write the report" } }
        fresh.tapToStart()
        fresh.click("Focus")
        val xp = vm.state.value.xp
        val minutes = vm.state.value.totalFocusMinutes

        fresh.click("Quick Run")
        pickTarget("Task: Write the report")
        fresh.click("START")
        // Builds the service from the newest intent and delivers it with start id 1, so its
        // foreground notification can be read.
        val service = Robolectric.buildService(FocusRunForegroundService::class.java, serviceIntents().last()).create().startCommand(0, 1)
        fun shown() = shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)!!
        // A Quick Run starts at 15 minutes, the 900_000 ms used below.
        assertEquals("15:00 remaining", shown())
        advance(5)
        // Hands the same service the newest intent, with start id 2, so the notification reflects
        // the later time.
        service.withIntent(serviceIntents().last()).startCommand(0, 2)
        // The text keeps a fixed "MM:SS remaining" form, so string order follows time: "14:55
        // remaining" sorts before "15:00 remaining".
        assertTrue(shown(), shown() < "15:00 remaining")

        fresh.click("PAUSE")
        val paused = serviceIntents().last()
        // Pausing sends one more intent, whose run name ends with "(Paused)".
        assertTrue(paused.getStringExtra(FocusRunForegroundService.EXTRA_RUN_NAME)!!.endsWith("(Paused)"))
        advance(5)
        // While paused no intents are sent, even as the clock moves.
        assertEquals(emptyList<Intent>(), serviceIntents())
        compose.onNodeWithText("QUICK RUN (PAUSED)").assertExists()
        // The screen shows the same remaining time the paused intent carried.
        compose.onNodeWithText(paused.getStringExtra(FocusRunForegroundService.EXTRA_REMAINING_TIME)!!).assertExists()
        fresh.click("RESUME")
        advance(200)
        // Elapsed is 15 minutes less the last remaining time, e.g. 700_000 ms remaining gives
        // 200_000 ms elapsed.
        val elapsed = 900_000 - serviceIntents().last().getLongExtra(FocusRunForegroundService.EXTRA_REMAINING_MILLIS, 0)
        fresh.click("CANCEL")
        fresh.click("CLAIM XP")

        compose.onNodeWithText("RUN ENDED EARLY").assertExists()
        // The expected XP comes from the engine with 50 as its base, the fraction of the 15
        // minutes run, and a target set.
        val partialXp = FocusRunEngine().calculatePartialXp(50, elapsed / 900_000.0, hasTarget = true)
        // Minutes grow by whole minutes elapsed, rounded down: 200_000 ms adds 3.
        settle { vm.state.value.xp == xp + partialXp && vm.state.value.totalFocusMinutes == minutes + (elapsed / 60_000).toInt() }
        // The service must have been stopped once the run ended.
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component!!.className == FocusRunForegroundService::class.java.name })
    }

    @Test
    fun finishedRunOnACalendarEventPaysXpAndMinutesMarksTheEventDoneAndNotifies() {
        // The provider is registered before launch, so the target list can offer the event.
        Robolectric.buildContentProvider(CalendarProvider::class.java).create(CalendarContract.AUTHORITY)
        val now = System.currentTimeMillis()
        val event = ContentValues().apply {
            put(CalendarContract.Events.TITLE, "Standup")
            put(CalendarContract.Events.DTSTART, now)
            put(CalendarContract.Events.DTEND, now + 3_600_000)
        }
        // This id, joined with the start time, forms the completed-event key checked below.
        val eventId = ContentUris.parseId(app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, event)!!)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALENDAR)
        val vm = fresh.launch().viewModel()
        fresh.tapToStart()
        fresh.click("Focus")
        val xp = vm.state.value.xp
        val minutes = vm.state.value.totalFocusMinutes

        // Scrolls the run list until "Custom Run" is composed, so it can be clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Custom Run"))
        fresh.click("Custom Run")
        // Five presses bring the duration to 5 minutes, which the next line checks.
        repeat(5) { fresh.click("-5 MIN") }
        compose.onNodeWithText("5 min", substring = true).assertExists()
        pickTarget("Event: Standup")
        fresh.click("START")
        // 310 seconds covers the 300-second run with time to spare, so it finishes.
        advance(310)

        compose.onNodeWithText("RUN COMPLETE").assertExists()
        // A finished 5-minute run adds exactly 5 focus minutes.
        settle { vm.state.value.totalFocusMinutes == minutes + 5 }
        val gained = vm.state.value.xp - xp
        // The result screen shows the XP actually gained.
        compose.onNodeWithText("+$gained XP").assertExists()
        val completedEvents = LoitsioDatabase.getInstance(app).completedEventDao().observeCompletedEvents()
        // The event is stored as done under "id:start", e.g. "7:" followed by the start millis.
        settle { runBlocking { completedEvents.first() }.any { it.eventId == "$eventId:$now" } }
        // The completion notification is looked up by its fixed id from LoitsioNotificationHelper.
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(LoitsioNotificationHelper.NOTIFICATION_FOCUS_COMPLETED)
        assertEquals("Custom Run run complete: +$gained XP", done.extras.getString(Notification.EXTRA_TITLE))
    }
}
