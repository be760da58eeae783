/*
 * Registers the app's six notification channels, builds a Notification for each reminder or focus
 * state, and posts or cancels the two focus notifications. Notifications that carry a tap action
 * get it from createNavigationPendingIntent. That method launches MainActivity with
 * ACTION_NAVIGATE and a target-screen extra, plus a task ID for task reminders. Channels must
 * exist before notifications posted on them can appear on API 26 and later. Each kind uses a fixed
 * notification ID, so posting it again replaces the one already showing.
 */
package com.pelvevio.loitsio.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelvevio.loitsio.MainActivity
import com.pelvevio.loitsio.R

/**
 * Centralized helper for creating and managing all Loitsio notifications.
 *
 * Channels:
 * - focus_timer: Active focus run countdown notifications
 * - rewards: Completed focus run notifications
 * - daily_quests: Daily quest reminders
 * - streaks: Streak protection reminders
 * - task_reminders: Task reminders
 * - task_alarms: Alarm-style task reminders
 *
 * Notifications open specific screens using PendingIntents so the user lands directly
 * in the relevant part of the app.
 * Example: The "Daily Quest" notification opens the `Quest Wizard` screen directly.
 */
object LoitsioNotificationHelper {

    // Intent actions and extras for deep linking
    const val ACTION_NAVIGATE = "com.pelvevio.loitsio.NAVIGATE"
    /**
     * The task ID extra is only added when a task ID is passed in.
     */
    const val EXTRA_TARGET_SCREEN = "target_screen"
    const val EXTRA_TASK_ID = "task_id"

    // Screen targets
    const val SCREEN_FOCUS = "focus"
    /**
     * These strings travel as EXTRA_TARGET_SCREEN, and their hash also forms part of the
     * PendingIntent request code.
     */
    const val SCREEN_QUEST_WIZARD = "quest_wizard"
    const val SCREEN_STATS = "stats"
    const val SCREEN_TASK_DETAIL = "task_detail"
    const val SCREEN_RUNE_BLOCKS = "rune_blocks"

    // Notification IDs
    const val NOTIFICATION_FOCUS_ACTIVE = 1001
    /**
     * Posting under an ID already on screen replaces that notification rather than adding a second
     * one.
     */
    const val NOTIFICATION_FOCUS_COMPLETED = 1002
    const val NOTIFICATION_DAILY_QUEST = 1003
    const val NOTIFICATION_STREAK_PROTECTION = 1004
    const val NOTIFICATION_ID_REMINDER_PREFIX = 2000

    // Channel IDs
    const val CHANNEL_FOCUS_TIMER = "focus_timer"
    /**
     * Once a channel exists on the device, its importance stays as first created; re-creating it
     * only updates the name and description.
     */
    const val CHANNEL_REWARDS = "rewards"
    const val CHANNEL_DAILY_QUESTS = "daily_quests"
    const val CHANNEL_STREAKS = "streaks"
    const val CHANNEL_TASK_REMINDERS = "task_reminders"
    const val CHANNEL_TASK_ALARMS = "task_alarms"

    /**
     * Helper to create a standard PendingIntent that opens the app and navigates to a specific screen.
     */
    private fun createNavigationPendingIntent(context: Context, screen: String, taskId: String? = null): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_NAVIGATE
            // NEW_TASK is needed because callers such as workers and services are not activities;
            // CLEAR_TOP reuses an existing MainActivity and removes activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_TARGET_SCREEN, screen)
            if (taskId != null) {
                putExtra(EXTRA_TASK_ID, taskId)
            }
        }
        // FLAG_IMMUTABLE sets the mutability that API 31 and later require to be stated.
        // UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Intents that differ only in extras match each other, so the request code is what keeps
        // them apart. Tasks with different IDs get different codes, while the daily quest and
        // streak notifications both pass SCREEN_QUEST_WIZARD with no task and share one
        // PendingIntent.
        return PendingIntent.getActivity(
            context,
            screen.hashCode() + (taskId?.hashCode() ?: 0),
            intent,
            flags
        )
    }

    /**
     * Create all notification channels for Loitsio.
     */
    fun createNotificationChannels(context: Context) {
        // LOW importance shows the countdown without sound on each update.
        val focusTimerChannel = NotificationChannel(
            CHANNEL_FOCUS_TIMER,
            context.getString(R.string.channel_focus_timer_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.channel_focus_timer_desc)
            setShowBadge(true)
        }

        val rewardsChannel = NotificationChannel(
            CHANNEL_REWARDS,
            context.getString(R.string.channel_rewards_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.channel_rewards_desc)
        }

        val dailyQuestsChannel = NotificationChannel(
            CHANNEL_DAILY_QUESTS,
            context.getString(R.string.channel_daily_quests_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.channel_daily_quests_desc)
        }

        val streaksChannel = NotificationChannel(
            CHANNEL_STREAKS,
            context.getString(R.string.channel_streaks_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.channel_streaks_desc)
        }

        val taskRemindersChannel = NotificationChannel(
            CHANNEL_TASK_REMINDERS,
            context.getString(R.string.channel_task_reminders_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.channel_task_reminders_desc)
            setShowBadge(true)
        }

        val taskAlarmsChannel = NotificationChannel(
            CHANNEL_TASK_ALARMS,
            context.getString(R.string.channel_task_alarms_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.channel_task_alarms_desc)
            // Vibration is enabled only on the alarm channel; the plain reminder channel keeps its
            // defaults.
            enableVibration(true)
            setShowBadge(true)
        }

        val channels = listOf(
            focusTimerChannel,
            rewardsChannel,
            dailyQuestsChannel,
            streaksChannel,
            taskRemindersChannel,
            taskAlarmsChannel
        )

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Existing channels are left with the user's own settings, so this can run on every start.
        channels.forEach { notificationManager.createNotificationChannel(it) }
    }

    /**
     * Check if app is allowed to post notifications.
     * On Android 13+, requires POST_NOTIFICATIONS permission.
     */
    fun canPostNotifications(context: Context): Boolean {
        // API 33 and later check only the POST_NOTIFICATIONS runtime permission. Older versions
        // ask whether the user has turned off notifications for the app.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * Create the persistent progress notification for an active focus run.
     */
    fun createFocusRunActiveNotification(
        context: Context,
        runName: String,
        remainingTime: String
    ): Notification {
        // There is no content intent, so tapping does nothing. Ongoing keeps it from being swiped
        // away, and OnlyAlertOnce keeps re-posts under the same ID silent, such as the per-update
        // re-posts from FocusRunForegroundService.
        return NotificationCompat.Builder(context, CHANNEL_FOCUS_TIMER)
            .setSmallIcon(R.drawable.icon_xp)
            .setContentTitle(context.getString(R.string.notification_focus_active_title, runName))
            .setContentText(context.getString(R.string.notification_focus_active_text, remainingTime))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
    }

    /**
     * Create a notification for a successfully completed focus run.
     */
    fun createFocusRunCompletedNotification(
        context: Context,
        runName: String,
        xpEarned: Int
    ): Notification {
        // The title format takes the run name and the earned XP; auto-cancel removes it when
        // tapped, which opens the focus screen.
        return NotificationCompat.Builder(context, CHANNEL_REWARDS)
            .setSmallIcon(R.drawable.icon_complete_badge)
            .setContentTitle(context.getString(R.string.notification_focus_completed_title, runName, xpEarned))
            .setContentText(context.getString(R.string.notification_focus_completed_text))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(createNavigationPendingIntent(context, SCREEN_FOCUS))
            .build()
    }

    /**
     * Create a gentle reminder notification for daily quests.
     */
    fun createDailyQuestNotification(context: Context): Notification {
        return NotificationCompat.Builder(context, CHANNEL_DAILY_QUESTS)
            .setSmallIcon(R.drawable.icon_xp)
            .setContentTitle(context.getString(R.string.notification_daily_quest_title))
            .setContentText(context.getString(R.string.notification_daily_quest_text))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(createNavigationPendingIntent(context, SCREEN_QUEST_WIZARD))
            .build()
    }

    /**
     * Create a gentle momentum protection reminder.
     */
    fun createStreakProtectionNotification(context: Context): Notification {
        // Opens the same screen, through the same PendingIntent, as the daily quest reminder.
        return NotificationCompat.Builder(context, CHANNEL_STREAKS)
            .setSmallIcon(R.drawable.icon_complete_badge)
            .setContentTitle(context.getString(R.string.notification_streak_protection_title))
            .setContentText(context.getString(R.string.notification_streak_protection_text))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(createNavigationPendingIntent(context, SCREEN_QUEST_WIZARD))
            .build()
    }

    /**
     * Create a task-specific reminder notification.
     * Uses full-screen intent for alarm-like behavior when [isAlarm] is true.
     */
    fun createTaskReminderNotification(
        context: Context,
        taskId: String,
        taskTitle: String,
        isAlarm: Boolean
    ): Notification {
        // The alarm flag picks both the channel and, further down, the full-screen behaviour and
        // category.
        val channelId = if (isAlarm) CHANNEL_TASK_ALARMS else CHANNEL_TASK_REMINDERS

        // PRIORITY_HIGH affects devices below API 26; on newer ones, the channel importance
        // governs.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.icon_xp)
            .setContentTitle(
                context.getString(R.string.notification_task_reminder_title, taskTitle)
            )
            .setContentText(context.getString(R.string.notification_task_reminder_text))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(createNavigationPendingIntent(context, SCREEN_TASK_DETAIL, taskId))

        // The full-screen intent is built with the same screen and task ID, so it resolves to the
        // same PendingIntent as the tap action.
        if (isAlarm) {
            // Use full-screen intent for alarm-like behavior
            builder.setFullScreenIntent(
                createNavigationPendingIntent(context, SCREEN_TASK_DETAIL, taskId),
                true
            )
            // This replaces the REMINDER category set above.
            builder.setCategory(NotificationCompat.CATEGORY_ALARM)
        }

        return builder.build()
    }

    /**
     * Send the active focus run notification.
     */
    fun notifyFocusActive(context: Context, notification: Notification) {
        // When posting is not allowed, the call does nothing. The catch covers the permission
        // being revoked between the check and notify().
        if (canPostNotifications(context)) {
            try {
                NotificationManagerCompat.from(context).notify(NOTIFICATION_FOCUS_ACTIVE, notification)
            } catch (e: SecurityException) {
                // Permission denied
            }
        }
    }

    /**
     * Send the focus run completed notification.
     */
    fun notifyFocusCompleted(context: Context, notification: Notification) {
        // Works like notifyFocusActive, but under the completed ID, so it does not replace the
        // active countdown.
        if (canPostNotifications(context)) {
            try {
                NotificationManagerCompat.from(context).notify(NOTIFICATION_FOCUS_COMPLETED, notification)
            } catch (e: SecurityException) {
                // Permission denied
            }
        }
    }

    /**
     * Cancel active focus notifications.
     */
    fun cancelFocusNotifications(context: Context) {
        // Only the active countdown is removed; a completed-run notification stays until the user
        // taps or dismisses it.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_FOCUS_ACTIVE)
    }
}
