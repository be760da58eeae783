package com.pelvevio.loitsio.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelvevio.loitsio.MainActivity
import com.pelvevio.loitsio.MainViewModelFactory
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.resetAppData
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Exercises the reminder paths end to end: a MainViewModel made by the app's own factory schedules
 * unique WorkManager jobs, runWork forces a job's delays as met through the test driver and waits
 * for the run, and the shadow NotificationManager shows what was posted. setUp initializes the
 * test WorkManager and creates the notification channels before the view model exists, because
 * creating it already schedules the daily jobs the tests read. Settings changes are awaited in the
 * DataStore before a job runs, so the worker sees them.
 */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so each use reads the shadow's current list of notifications.
     */
    private val posted get() = shadowOf(notifications)
    private lateinit var vm: MainViewModel

    /**
     * single() fails the test when the name has no work or more than one entry.
     */
    private fun work(name: String): WorkInfo = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()

    /** Lets the work named [name] run as if its delay had passed, and waits for the run to end. */
    private fun runWork(name: String) {
        // Read before the run, so a periodic job can be told finished by its changed next time.
        val before = work(name)
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setInitialDelayMet(before.id)
            // Periodic work also waits on its period, which must be marked met as well.
            if (before.periodicityInfo != null) setPeriodDelayMet(before.id)
        }
        // A periodic run ends back in ENQUEUED with its next time moved on.
        settle { work(name).let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != before.nextScheduleTimeMillis } }
    }

    @After
    fun freshData() = resetAppData()

    @Before
    fun setUp() {
        resetAppData()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LoitsioNotificationHelper.createNotificationChannels(app)
        vm = MainViewModelFactory(app).create(MainViewModel::class.java)
        // Waits for startup loading to finish before a test acts.
        settle { vm.state.value.dailyChallenges.isNotEmpty() }
    }

    @Test
    fun taskReminderPostsAtDueTimeLessOffsetAndOpensTheTask() {
        // Due in two hours with a one-hour offset, so the delay is about 3,600,000 ms, less the
        // few milliseconds spent before scheduling.
        val due = System.currentTimeMillis() + 7_200_000
        val id = vm.addTask("Pay rent", 2, due, reminderOffsetMillis = 3_600_000, isAlarmEnabled = true)!!
        settle { vm.taskRepository.tasks.value.any { it.id == id } }
        val delay = work("task_reminder_$id").initialDelayMillis
        assertTrue(delay in 3_590_000..3_600_000)

        runWork("task_reminder_$id")
        val notification = posted.allNotifications.single()
        assertTrue("Pay rent" in notification.extras.getCharSequence("android.title").toString())
        // Present for this task because it was added with isAlarmEnabled.
        assertNotNull(notification.fullScreenIntent)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(LoitsioNotificationHelper.ACTION_NAVIGATE, open.action)
        // Hands the intent's extras to the view model as MainActivity would on opening it.
        vm.handleNotificationNavigation(open.getStringExtra("target_screen"), open.getStringExtra("task_id"))
        assertEquals(id, vm.state.value.selectedTaskId)
        assertTrue(vm.state.value.isTaskDetailVisible)

        // With "Task reminders" off, a task's reminder posts nothing.
        notifications.cancelAll()
        vm.toggleTaskReminders(false)
        val second = vm.addTask("Water plants", 2, due, reminderOffsetMillis = 3_600_000)!!
        // Waits until the off switch is saved and the task exists, so the worker reads the new
        // setting.
        settle { runBlocking { SettingsDataStore.getInstance(app).settingsFlow.first() }.isTaskReminderEnabled.not() && vm.taskRepository.tasks.value.any { it.id == second } }
        runWork("task_reminder_$second")
        // The job still succeeds; it only posts nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, work("task_reminder_$second").state)
        assertTrue(posted.allNotifications.isEmpty())
    }

    @Test
    fun dailyQuestAndStreakRemindersPostOnlyWhileEnabled() {
        // Scheduled at app start for the next 09:00, the default time.
        val firstRun = Instant.ofEpochMilli(System.currentTimeMillis() + work("daily_quest_job").initialDelayMillis)
        // Adding 30 seconds and truncating rounds to the nearest minute: a run at 08:59:58 becomes
        // 09:00.
        assertEquals(LocalTime.of(9, 0), firstRun.atZone(ZoneId.systemDefault()).toLocalTime().plusSeconds(30).truncatedTo(ChronoUnit.MINUTES))
        runWork("daily_quest_job")
        runWork("streak_protection_job")
        assertNotNull(posted.getNotification(LoitsioNotificationHelper.NOTIFICATION_DAILY_QUEST))
        assertNotNull(posted.getNotification(LoitsioNotificationHelper.NOTIFICATION_STREAK_PROTECTION))

        notifications.cancelAll()
        // A task done today spares the streak reminder.
        val id = vm.addTask("Stretch", 1, null)!!
        settle { vm.taskRepository.tasks.value.any { it.id == id } }
        vm.completeTask(id, Offset.Zero)
        vm.toggleDailyQuestReminders(false)
        // Waits until both the switch and the completion time are saved before the jobs run.
        settle { runBlocking { SettingsDataStore.getInstance(app).settingsFlow.first() }.let { !it.isDailyQuestReminderEnabled && it.lastCompletionAt != null } }
        runWork("daily_quest_job")
        runWork("streak_protection_job")
        assertNull(posted.getNotification(LoitsioNotificationHelper.NOTIFICATION_DAILY_QUEST))
        assertNull(posted.getNotification(LoitsioNotificationHelper.NOTIFICATION_STREAK_PROTECTION))

        // A time changed after the job has run moves its next run to the new time.
        vm.setDailyQuestReminderTime("10:30")
        // Rescheduling is asynchronous, so the test waits for the new next run time.
        settle { Instant.ofEpochMilli(work("daily_quest_job").nextScheduleTimeMillis).atZone(ZoneId.systemDefault()).toLocalTime().plusSeconds(30).truncatedTo(ChronoUnit.MINUTES) == LocalTime.of(10, 30) }
    }
}
