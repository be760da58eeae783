/*
 * Maps each task list to domain tasks, keeps the selected index in range, then refreshes the
 * overlay and the notification.
 */
package com.pelvevio.loitsio.service

import android.app.NotificationManager

import com.pelvevio.loitsio.data.local.entities.TaskWithSubtasks
import com.pelvevio.loitsio.data.local.entities.toDomain

import kotlinx.coroutines.flow.FlowCollector

class OnCreateTasksCollector(private val service: TaskIdolOverlayService) : FlowCollector<List<TaskWithSubtasks>> {
    override suspend fun emit(value: List<TaskWithSubtasks>) {
        service.activeTasks = value.map { it.toDomain() }
        // For example, index 5 with 3 tasks becomes 2. With no tasks the upper bound is 0, so
        // currentTask becomes null.
        service.activeTaskIndex = service.activeTaskIndex.coerceIn(0, (service.activeTasks.size - 1).coerceAtLeast(0))
        service.currentTask = service.activeTasks.getOrNull(service.activeTaskIndex)
        service.overlayView?.postInvalidate()
        val nm = service.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing one fixed id replaces the earlier notification instead of adding another.
        nm.notify(9021, service.createNotification())
    }
}
