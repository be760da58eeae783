package com.pelvevio.loitsio.service

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pelvevio.loitsio.domain.model.Task
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Utility to schedule and cancel Loitsio notifications.
 */
class LoitsioNotificationManager(private val context: Context) {

    /**
     * Each reminder is enqueued as unique work named "reminder_<id>" and also tagged
     * "task_reminder_<taskId>", so cancelTaskReminder can remove every reminder of a task at once.
     */
    private val workManager = WorkManager.getInstance(context)

    /** The reminder times the daily jobs were last enqueued for by this instance. */
    private var scheduledTimes: Pair<String, String>? = null

    /**
     * Schedules or updates a reminder for a task.
     * If the task has multiple reminders (list), they take precedence over the single dueDate/offset.
     */
    fun scheduleTaskReminder(task: Task) {
        // Cancel any existing reminders for this task first
        cancelTaskReminder(task.id)

        // Priority 1: Multiple reminders from the list
        if (task.reminders.isNotEmpty()) {
            task.reminders.forEach { reminder ->
                val delay = reminder.timeMillis - System.currentTimeMillis()
                // Reminders whose time has already passed are skipped, so rescheduling never fires
                // missed reminders.
                if (delay > 0) {
                    val builder = Data.Builder()
                        .putString(TaskReminderWorker.KEY_TASK_ID, task.id)
                        .putString(TaskReminderWorker.KEY_REMINDER_ID, reminder.id)
                        .putBoolean(TaskReminderWorker.KEY_IS_ALARM, reminder.isAlarm)
                    // The label is only stored when the reminder has one
                    reminder.label?.let { builder.putString(TaskReminderWorker.KEY_LABEL, it) }
                    val data = builder.build()

                    val workRequest = OneTimeWorkRequestBuilder<TaskReminderWorker>()
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .setInputData(data)
                        .addTag(TaskReminderWorker.TAG_PREFIX + task.id)
                        .addTag(TaskReminderWorker.TAG_REMINDER_PREFIX + reminder.id)
                        .build()

                    // REPLACE keeps at most one pending request per reminder id if the same
                    // reminder is enqueued again.
                    workManager.enqueueUniqueWork(
                        TaskReminderWorker.TAG_REMINDER_PREFIX + reminder.id,
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                    )
                }
            }
        } else {
            // Priority 2: Fallback to dueDate/offset
            val dueDate = task.dueDate ?: return
            val offset = task.reminderOffsetMillis ?: return
            // For example, a due date of 10:00 with a 15-minute offset gives a reminder at 9:45. A
            // missing due date or offset schedules nothing.
            val reminderTime = dueDate - offset
            val delay = reminderTime - System.currentTimeMillis()

            if (delay > 0) {
                val data = workDataOf(TaskReminderWorker.KEY_TASK_ID to task.id)
                val workRequest = OneTimeWorkRequestBuilder<TaskReminderWorker>()
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(data)
                    .addTag(TaskReminderWorker.TAG_PREFIX + task.id)
                    .build()

                workManager.enqueueUniqueWork(
                    TaskReminderWorker.TAG_PREFIX + task.id,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
            }
        }
    }

    /**
     * Cancels all reminders for a specific task.
     */
    fun cancelTaskReminder(taskId: String) {
        // This removes both list-based and fallback reminders, because both carry this tag.
        workManager.cancelAllWorkByTag(TaskReminderWorker.TAG_PREFIX + taskId)
    }

    /**
     * Schedules daily engagement reminders at the requested times.
     */
    fun scheduleDailyEngagementReminders(dailyQuestTime: String, streakProtectionTime: String) {
        // Every settings save calls this. The jobs are replaced only when a time has changed, so an
        // unrelated save does not cancel a run that is due.
        if (scheduledTimes == dailyQuestTime to streakProtectionTime) return
        scheduledTimes = dailyQuestTime to streakProtectionTime
        // Quest reminder
        schedulePeriodicReminder(
            tag = DailyEngagementWorker.TAG_DAILY_QUEST,
            type = DailyEngagementWorker.TYPE_DAILY_QUEST,
            timeStr = dailyQuestTime
        )

        // Streak reminder
        schedulePeriodicReminder(
            tag = DailyEngagementWorker.TAG_STREAK_PROTECTION,
            type = DailyEngagementWorker.TYPE_STREAK_PROTECTION,
            timeStr = streakProtectionTime
        )
    }

    /**
     * timeStr must look like "HH:mm". Input that does not split into two integers schedules
     * nothing. The values are not range-checked.
     */
    private fun schedulePeriodicReminder(tag: String, type: String, timeStr: String) {
        val parts = timeStr.split(":")
        if (parts.size != 2) return

        val hour = parts[0].toIntOrNull() ?: return
        val minute = parts[1].toIntOrNull() ?: return

        val nextOccurrence = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
        }
        // If today's time has passed, the first run moves to tomorrow. At 20:00 with "08:30", the
        // first run comes 12.5 hours later.
        if (nextOccurrence.timeInMillis <= System.currentTimeMillis()) {
            nextOccurrence.add(Calendar.DAY_OF_YEAR, 1)
        }

        val initialDelay = nextOccurrence.timeInMillis - System.currentTimeMillis()
        val data = workDataOf(DailyEngagementWorker.KEY_TYPE to type)

        val workRequest = PeriodicWorkRequestBuilder<DailyEngagementWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .addTag(tag)
            .build()

        // CANCEL_AND_REENQUEUE replaces an existing job with this name instead of adding a second one.
        workManager.enqueueUniquePeriodicWork(
            tag,
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            workRequest
        )
    }
}
