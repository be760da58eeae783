package com.pelvevio.loitsio.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Dedicated foreground service for active focus runs.
 *
 * Uses START_STICKY so the system restarts the service if it is killed.
 * Displays persistent notification with real-time timer updates.
 */
class FocusRunForegroundService : Service() {

    /**
     * NOTIFICATION_ID is LoitsioNotificationHelper.NOTIFICATION_FOCUS_ACTIVE, so
     * cancelFocusNotifications and notifyFocusActive act on this foreground notification.
     */
    companion object {
        const val NOTIFICATION_ID = LoitsioNotificationHelper.NOTIFICATION_FOCUS_ACTIVE

        const val EXTRA_RUN_NAME = "extra_run_name"
        const val EXTRA_REMAINING_TIME = "extra_remaining_time"
        const val EXTRA_TOTAL_TIME = "extra_total_time"
        const val EXTRA_REMAINING_MILLIS = "extra_remaining_millis"

        // SharedPreferences keys for the run status
        const val STATUS_PREFS = "focus_run_status"
        const val KEY_ACTIVE = "active"
        const val KEY_REMAINING = "remaining"
        const val KEY_TOTAL = "total"
        const val KEY_REMAINING_MILLIS = "remaining_millis"
    }

    private val binder = FocusRunBinder()
    private var runName: String = ""
    private var remainingTime: String = ""

    /**
     * Lets bound in-process clients call updateRemainingTime directly.
     */
    inner class FocusRunBinder : Binder() {
        fun getService(): FocusRunForegroundService = this@FocusRunForegroundService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart can deliver a null intent. The stored state is then left
        // untouched and the notification is built from the fields, which are empty in a fresh
        // instance.
        intent?.let {
            runName = it.getStringExtra(EXTRA_RUN_NAME) ?: ""
            remainingTime = it.getStringExtra(EXTRA_REMAINING_TIME) ?: ""
            // Store the run state in SharedPreferences
            val totalTime = it.getLongExtra(EXTRA_TOTAL_TIME, 0L)
            val remainingMillis = it.getLongExtra(EXTRA_REMAINING_MILLIS, 0L)
            getSharedPreferences(STATUS_PREFS, MODE_PRIVATE).edit()
                .putBoolean(KEY_ACTIVE, true)
                .putString(KEY_REMAINING, remainingTime)
                .putLong(KEY_TOTAL, totalTime)
                .putLong(KEY_REMAINING_MILLIS, remainingMillis)
                .apply()
        }

        val notification = createNotification()
        // Runs on every start command, so a repeated start replaces the notification with the
        // latest extras.
        startForeground(NOTIFICATION_ID, notification)

        return START_STICKY
    }

    /**
     * Create the persistent foreground notification with current timer state.
     */
    private fun createNotification(): Notification {
        return LoitsioNotificationHelper.createFocusRunActiveNotification(
            context = this,
            runName = runName,
            remainingTime = remainingTime
        )
    }

    /**
     * Update the notification with new remaining time.
     */
    fun updateRemainingTime(newRemaining: String) {
        // Only KEY_REMAINING is refreshed here. KEY_REMAINING_MILLIS keeps the value from the last
        // start command.
        remainingTime = newRemaining
        // Persist remaining time
        getSharedPreferences(STATUS_PREFS, MODE_PRIVATE).edit()
            .putString(KEY_REMAINING, newRemaining)
            .apply()
        val notification = LoitsioNotificationHelper.createFocusRunActiveNotification(
            context = this,
            runName = runName,
            remainingTime = remainingTime
        )
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Without permission the update is skipped and the shown notification keeps its previous
        // text.
        if (LoitsioNotificationHelper.canPostNotifications(this)) {
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Only KEY_ACTIVE is cleared; the stored remaining and total values stay in place.
     */
    override fun onDestroy() {
        // Mark the run as no longer active in SharedPreferences
        getSharedPreferences(STATUS_PREFS, MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, false)
            .apply()
        super.onDestroy()
        LoitsioNotificationHelper.cancelFocusNotifications(this)
    }
}
