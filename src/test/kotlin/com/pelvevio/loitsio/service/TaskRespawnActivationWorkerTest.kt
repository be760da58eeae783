package com.pelvevio.loitsio.service

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.repository.RoomTaskRepository
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.resetAppData
import com.pelvevio.loitsio.widget.NextTasksWidgetReceiver
import java.time.ZonedDateTime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Follows a respawning daily task from completion to its return: a RoomTaskRepository wired like
 * the app's view model schedules TaskRespawnActivationWorker when it creates the copy, the test
 * waits until the copy's available time, forces the worker's delay as met through the WorkManager
 * test driver, and then expects the task active again and a widget update broadcast. App data is
 * reset before and after, so no earlier task or work interferes.
 */
@RunWith(RobolectricTestRunner::class)
class TaskRespawnActivationWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before @After
    fun freshData() = resetAppData()

    @Test
    fun completedDailyTaskComesBackWhenItsTimeComesAndWidgetsRedraw() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // A placed widget, so the refresh has someone to tell; no receiver draws it here.
        shadowOf(app).clearRegisteredReceivers()
        val widget = AppWidgetProviderInfo().apply { provider = ComponentName(app, NextTasksWidgetReceiver::class.java) }
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvidersForProfile(null, widget)
        // Widget id 1 is bound to that provider.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(1, widget)

        val db = LoitsioDatabase.getInstance(app)
        // Completed by the repository's callback with the copy it created.
        val respawned = CompletableDeferred<Task>()
        // As the app's view model joins them.
        val repo = RoomTaskRepository(db.taskDao(), db.taskTimerDao(), onRespawnCreated = { TaskRespawnActivationWorker.schedule(app, it); respawned.complete(it) })
        db.taskDao().upsertTaskWithSubtasks(Task("d", "Stretch", createdAt = 0, dueDate = null, priority = 1, respawn = true, respawnMode = TaskRespawnMode.DAILY))
        // Waits until the repository has loaded the task before completing it.
        repo.tasks.first { it.isNotEmpty() }
        // Done a day ago less three seconds: the daily copy is due three seconds from now.
        repo.completeTask("d", ZonedDateTime.now().minusDays(1).plusSeconds(3).toInstant().toEpochMilli(), 10, 1)
        val copy = respawned.await()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("task_respawn_activation_${copy.id}").get().single()
        // The copy exists but is not active yet.
        assertTrue(db.taskDao().observeActiveTasks().first().isEmpty())

        assertTrue(work.initialDelayMillis in 1..3_000)

        // Sleeps until the copy's available time, so the worker finds it due.
        Thread.sleep(copy.availableAt!! - System.currentTimeMillis())
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        // Fails after five seconds if the copy never becomes active.
        val active = withTimeout(5_000) { db.taskDao().observeActiveTasks().first { it.isNotEmpty() } }
        assertEquals(listOf("Stretch"), active.map { it.task.title })
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(app).broadcastIntents.last().action)
    }
}
