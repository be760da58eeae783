package com.pelvevio.loitsio.ui.screens

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollTo
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.domain.focus.FocusRunEngine
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.repository.CalendarEventRepository
import com.pelvevio.loitsio.service.FocusRunForegroundService
import com.pelvevio.loitsio.service.LoitsioNotificationHelper
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FocusScreenTest : ScreenTest() {
    private val now = System.currentTimeMillis()

    // Robolectric has no device calendar: one timed event of today stands in for it.
    private val calendar = object : CalendarEventRepository {
        override suspend fun getEvents(startMillis: Long, endMillis: Long) =
            listOf(ExternalCalendarEvent("ev1", "cal", "Standup", startMillis = now, endMillis = now + 3_600_000))
        override suspend fun updateEvent(event: ExternalCalendarEvent) = false
    }

    private fun showFocus(app: Application, vm: MainViewModel) = show {
        val state by vm.state.collectAsState()
        FocusScreen(
            vm.taskRepository, calendar, LoitsioDatabase.getInstance(app).completedEventDao(), true, state,
            onXpEarned = vm::addXp, onFocusCompleted = vm::recordFocusMinutes
        )
    }

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun lastServiceIntent(app: Application): Intent = generateSequence { shadowOf(app).nextStartedService }.last()

    @Test
    fun runShowsItsFallingTimeInTheServiceNotificationPausesAndCancelsWithPartialXp() {
        val (app, vm) = startApp()
        val taskId = vm.addTask("Write the report", 2, null)!!
        settle { vm.taskRepository.tasks.value.any { it.id == taskId } }
        val xp = vm.state.value.xp
        val minutes = vm.state.value.totalFocusMinutes
        showFocus(app, vm)

        rule.onNodeWithText("Quick Run").performClick()
        rule.onNodeWithText("Task: Write the report", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("START").performClick()
        val service = Robolectric.buildService(FocusRunForegroundService::class.java, lastServiceIntent(app)).create().startCommand(0, 1)
        fun shown() = shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)!!
        assertEquals("15:00 remaining", shown())
        advance(5)
        service.withIntent(lastServiceIntent(app)).startCommand(0, 2)
        assertTrue(shown(), shown() < "15:00 remaining")

        rule.onNodeWithText("PAUSE").performClick()
        val paused = lastServiceIntent(app)
        assertTrue(paused.getStringExtra(FocusRunForegroundService.EXTRA_RUN_NAME)!!.endsWith("(Paused)"))
        advance(5)
        assertNull(shadowOf(app).nextStartedService)
        rule.onNodeWithText(paused.getStringExtra(FocusRunForegroundService.EXTRA_REMAINING_TIME)!!).assertExists()
        rule.onNodeWithText("RESUME").performClick()
        advance(240)
        val elapsed = 900_000 - lastServiceIntent(app).getLongExtra(FocusRunForegroundService.EXTRA_REMAINING_MILLIS, 0)
        rule.onNodeWithText("CANCEL").performClick()
        rule.onNodeWithText("CLAIM XP").performClick()

        rule.onNodeWithText("RUN ENDED EARLY").assertExists()
        val partialXp = FocusRunEngine().calculatePartialXp(50, elapsed / 900_000.0, hasTarget = true)
        // Each reward saves the settings, and the store's answers arrive after both changes.
        settle { vm.state.value.xp == xp + partialXp && vm.state.value.totalFocusMinutes == minutes + (elapsed / 60_000).toInt() }
        assertEquals(FocusRunForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun finishedRunOnACalendarEventPaysXpAndMinutesMarksTheEventDoneAndNotifies() {
        val (app, vm) = startApp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LoitsioNotificationHelper.createNotificationChannels(app)
        val xp = vm.state.value.xp
        val minutes = vm.state.value.totalFocusMinutes
        showFocus(app, vm)

        rule.onNodeWithText("Custom Run").performClick()
        repeat(5) { rule.onNodeWithText("-5 MIN").performClick() }
        rule.onNodeWithText("5 min", substring = true).assertExists()
        rule.onNodeWithText("Event: Standup", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("START").performClick()
        advance(310)

        rule.onNodeWithText("RUN COMPLETE").assertExists()
        settle { vm.state.value.totalFocusMinutes == minutes + 5 }
        val gained = vm.state.value.xp - xp
        rule.onNodeWithText("+$gained XP").assertExists()
        val completedEvents = LoitsioDatabase.getInstance(app).completedEventDao().observeCompletedEvents()
        settle { runBlocking { completedEvents.first() }.any { it.eventId == "ev1" } }
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(LoitsioNotificationHelper.NOTIFICATION_FOCUS_COMPLETED)
        assertEquals("Custom Run run complete: +$gained XP", done.extras.getString(Notification.EXTRA_TITLE))
    }
}
