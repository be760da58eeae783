/*
 * Posts one of two reminder notifications from WorkManager, chosen by the "type" string in the
 * input data. It reads one snapshot of the stored settings and stops early, still reporting
 * success, when the app may not post notifications. Each type is gated by its own settings flag.
 * The streak reminder is also skipped when the last completion fell on today's calendar day.
 */
package com.pelvevio.loitsio.service

import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import java.util.Calendar
import kotlinx.coroutines.flow.first

class DailyEngagementWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val TYPE_DAILY_QUEST = "daily_quest"
        const val TYPE_STREAK_PROTECTION = "streak_protection"

        const val KEY_TYPE = "type"

        const val TAG_DAILY_QUEST = "daily_quest_job"
        const val TAG_STREAK_PROTECTION = "streak_protection_job"
    }

    override suspend fun doWork(): Result {
        // A missing type ends the run as a failure.
        val type = inputData.getString(KEY_TYPE) ?: return Result.failure()
        // first() takes the flow's current value and stops collecting, so every check below uses
        // the same settings snapshot.
        val settings = SettingsDataStore.getInstance(applicationContext).settingsFlow.first()

        // Blocked notifications are reported as success, so the run counts as done even though
        // nothing is posted.
        if (!LoitsioNotificationHelper.canPostNotifications(applicationContext)) {
            return Result.success()
        }

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A type matching neither constant falls through without posting and still returns
        // success.
        when (type) {
            TYPE_DAILY_QUEST -> {
                if (settings.isDailyQuestReminderEnabled) {
                    val notification = LoitsioNotificationHelper.createDailyQuestNotification(applicationContext)
                    notificationManager.notify(LoitsioNotificationHelper.NOTIFICATION_DAILY_QUEST, notification)
                }
            }
            TYPE_STREAK_PROTECTION -> {
                if (settings.isStreakProtectionReminderEnabled) {
                    // Check if user already logged activity today
                    val now = System.currentTimeMillis()
                    // A null completion time becomes 0, the epoch, which never shares a day with
                    // the present clock, so the reminder is posted.
                    val lastCompletion = settings.lastCompletionAt ?: 0L
                    
                    if (!isSameDay(now, lastCompletion)) {
                        val notification = LoitsioNotificationHelper.createStreakProtectionNotification(applicationContext)
                        notificationManager.notify(LoitsioNotificationHelper.NOTIFICATION_STREAK_PROTECTION, notification)
                    }
                }
            }
        }

        return Result.success()
    }

    /**
     * Compares year and day-of-year in the default time zone; for example, 23:59 and 00:01 the
     * next morning differ in day-of-year, so the result is false.
     */
    private fun isSameDay(t1: Long, t2: Long): Boolean {
        val cal1 = Calendar.getInstance().apply { timeInMillis = t1 }
        val cal2 = Calendar.getInstance().apply { timeInMillis = t2 }
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }
}
