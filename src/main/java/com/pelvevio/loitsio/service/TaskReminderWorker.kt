/*
 * Runs as the one-time job that LoitsioNotificationManager enqueues: on the IO dispatcher it reads
 * the job's input, loads the task from the database and posts a reminder notification. Every path
 * but a missing task id ends in success, even when reminders are off, the task is gone or
 * completed, or posting is not allowed, so WorkManager does not rerun the job.
 */
package com.pelvevio.loitsio.service

import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.toDomain
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Worker that wakes up at a task's reminder time to post a notification.
 */
class TaskReminderWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val taskId = inputData.getString(KEY_TASK_ID) ?: return@withContext Result.failure()
        // With "Task reminders" off in Settings nothing is posted, yet the work still succeeds.
        if (!SettingsDataStore.getInstance(applicationContext).settingsFlow.first().isTaskReminderEnabled) {
            return@withContext Result.success()
        }
        val reminderId = inputData.getString(KEY_REMINDER_ID)
        val overrideLabel = inputData.getString(KEY_LABEL)
        // This key is written only for reminders from the task's list. getBoolean alone cannot
        // tell a stored false from an absent key, so an absent key gives null and the task's own
        // isAlarmEnabled decides.
        val overrideIsAlarm = if (inputData.keyValueMap.containsKey(KEY_IS_ALARM)) {
            inputData.getBoolean(KEY_IS_ALARM, false)
        } else null

        val dao = LoitsioDatabase.getInstance(applicationContext).taskDao()
        val task = dao.getTask(taskId)?.toDomain()

        if (task == null || task.completed) {
            return@withContext Result.success()
        }

        // A blank or absent label keeps the plain title: title "Pay rent" with label "tomorrow"
        // shows "Pay rent: tomorrow".
        val displayTitle = if (overrideLabel.isNullOrBlank()) {
            task.title
        } else {
            "${task.title}: $overrideLabel"
        }

        val notification = LoitsioNotificationHelper.createTaskReminderNotification(
            applicationContext,
            task.id,
            displayTitle,
            overrideIsAlarm ?: task.isAlarmEnabled
        )

        // The reminder id's hash keeps each listed reminder of a task apart. A due-date reminder
        // has no reminder id and adds 0, so each task has one such id and a later post replaces
        // the earlier one.
        val notificationId = taskId.hashCode() + LoitsioNotificationHelper.NOTIFICATION_ID_REMINDER_PREFIX + (reminderId?.hashCode() ?: 0)

        if (LoitsioNotificationHelper.canPostNotifications(applicationContext)) {
            val notificationManager = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
        }

        Result.success()
    }

    /**
     * The input keys and tags that LoitsioNotificationManager writes.
     */
    companion object {
        const val KEY_TASK_ID = "task_id"
        const val KEY_REMINDER_ID = "reminder_id"
        const val KEY_LABEL = "label"
        const val KEY_IS_ALARM = "is_alarm"

        const val TAG_PREFIX = "task_reminder_"
        const val TAG_REMINDER_PREFIX = "reminder_"
    }
}
