/*
 * Makes respawned tasks active once their availableAt time comes and then refreshes the widgets.
 * schedule enqueues one delayed job under a name per task. doWork passes only the current time to
 * activateDueRespawns, so a run is not tied to the task that scheduled it.
 */
package com.pelvevio.loitsio.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.widget.WidgetUpdater
import java.util.concurrent.TimeUnit

class TaskRespawnActivationWorker(
    context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result {
        // An exception from the database or the widget refresh turns into retry, so WorkManager
        // runs the job again later.
        return runCatching {
            val dao = LoitsioDatabase.getInstance(applicationContext).taskDao()
            dao.activateDueRespawns(System.currentTimeMillis())
            WidgetUpdater.updateAllWidgets(applicationContext)
            Result.success()
        }.getOrElse {
            Result.retry()
        }
    }

    companion object {
        private const val WORK_PREFIX = "task_respawn_activation_"

        fun schedule(context: Context, task: Task) {
            val availableAt = task.availableAt ?: return
            // A time already past is clamped to 0, so the job runs at once. REPLACE under the
            // per-task name leaves one pending job per task.
            val delay = (availableAt - System.currentTimeMillis()).coerceAtLeast(0L)
            val request = OneTimeWorkRequestBuilder<TaskRespawnActivationWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_PREFIX + task.id,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

    }
}
