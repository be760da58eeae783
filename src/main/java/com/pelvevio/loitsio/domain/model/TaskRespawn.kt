/*
 * Computes when a repeating task comes back and builds its fresh copy. respawnedCopy asks
 * nextRespawnAt for the new start time in the given zone. It then shifts due, expiry and reminder
 * times so each keeps its distance from the start, and clears completion and rewards.
 */
package com.pelvevio.loitsio.domain.model

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID

fun Task.nextRespawnAt(
    completedAt: Long,
    zoneId: ZoneId = ZoneId.systemDefault()
): Long {
    val completedAtZoned = Instant.ofEpochMilli(completedAt)
        .atZone(zoneId)

    val nextAvailableAt = when (respawnMode) {
        TaskRespawnMode.IMMEDIATE -> completedAtZoned

        TaskRespawnMode.DAILY -> completedAtZoned.plusDays(1)

        TaskRespawnMode.WEEKDAYS -> {
            // Starts the day after completion and steps forward until it reaches a Monday–Friday
            // date, so a Friday completion lands on Monday and a Monday one on Tuesday.
            generateSequence(completedAtZoned.plusDays(1)) { it.plusDays(1) }
                .first { date ->
                    date.dayOfWeek != DayOfWeek.SATURDAY &&
                            date.dayOfWeek != DayOfWeek.SUNDAY
                }
        }

        TaskRespawnMode.WEEKLY -> completedAtZoned.plusWeeks(1)

        TaskRespawnMode.MONTHLY -> completedAtZoned.plusMonths(1)

        TaskRespawnMode.CUSTOM -> {
            // Intervals of zero or below are raised to one day.
            completedAtZoned.plusDays(
                respawnIntervalDays.coerceAtLeast(1).toLong()
            )
        }
    }

    return nextAvailableAt
        .toInstant()
        .toEpochMilli()
}

fun Task.respawnedCopy(
    newId: String = UUID.randomUUID().toString(),
    completedAt: Long = System.currentTimeMillis(),
    zoneId: ZoneId = ZoneId.systemDefault()
): Task {
    val nextCreatedAt = nextRespawnAt(
        completedAt = completedAt,
        zoneId = zoneId
    )

    // Offsets are taken from the old createdAt: createdAt 1000 and dueDate 5000 give 4000, so the
    // new due date is nextCreatedAt + 4000. A null date stays null.
    val dueOffset = dueDate?.minus(createdAt)

    val expirationOffset = expiresAt?.minus(createdAt)

    val newDueDate = dueOffset?.plus(nextCreatedAt)
    val newExpiresAt = expirationOffset?.plus(nextCreatedAt)

    val newAvailableAt =
        if (respawnMode == TaskRespawnMode.IMMEDIATE) {
            // Immediate respawns are usable at once, so no availability time is set.
            null
        } else {
            nextCreatedAt
        }

    val newSubtasks = subtasks.map { subtask ->
        subtask.copy(completed = false)
    }

    val newReminders = reminders.map { reminder ->
        reminder.copy(
            id = UUID.randomUUID().toString(),
            taskId = newId,
            timeMillis =
                nextCreatedAt + (reminder.timeMillis - createdAt)
        )
    }

    return copy(
        id = newId,
        createdAt = nextCreatedAt,
        dueDate = newDueDate,
        expiresAt = newExpiresAt,
        availableAt = newAvailableAt,

        completed = false,
        completedAt = null,
        earnedXp = 0,
        earnedGems = 0,

        subtasks = newSubtasks,
        reminders = newReminders
    )
}
