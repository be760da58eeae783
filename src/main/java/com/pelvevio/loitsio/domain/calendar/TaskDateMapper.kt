package com.pelvevio.loitsio.domain.calendar

import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.viewmodel.TaskListItem
import java.time.LocalDate

/**
 * Pure domain functions for mapping tasks to calendar dates.
 * No Android dependencies.
 */
object TaskDateMapper {

    /**
     * Returns tasks with a due date (from [TaskListItem.task]) grouped by their local due
     * date. Tasks without a due date are excluded. The result map is keyed by [LocalDate]
     * and ordered by first appearance.
     */
    fun groupTasksByDate(tasks: List<TaskListItem>): Map<LocalDate, List<TaskListItem>> {
        // groupBy keeps input order within each date, and keys appear in first-seen order.
        return tasks
            .mapNotNull { item ->
                val dueDate = item.task.dueDate ?: return@mapNotNull null
                // Unlike the completed-task grouping, a null conversion here throws rather than
                // skipping the task.
                DateFormatter.fromEpochMillis(dueDate)!! to item
            }
            .groupBy({ it.first }, { it.second })
    }

    /**
     * Returns completed tasks grouped by their [Task.completedAt] date.
     * Only tasks whose completedAt is non-null and converts to a date are included.
     */
    fun groupCompletedTasksByDate(tasks: List<Task>): Map<LocalDate, List<Task>> {
        return tasks
            .mapNotNull { task ->
                val completedAt = task.completedAt ?: return@mapNotNull null
                // Tasks whose completedAt does not convert to a date are dropped.
                val date = DateFormatter.fromEpochMillis(completedAt) ?: return@mapNotNull null
                date to task
            }
            .groupBy({ it.first }, { it.second })
    }
}
