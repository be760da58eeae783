/*
 * Checks nextRespawnAt for each respawn mode from a fixed Friday at 09:00 UTC. Also checks how
 * respawnedCopy shifts the dates of a completed daily task and resets its progress.
 */
package com.pelvevio.loitsio.domain

import com.pelvevio.loitsio.domain.model.Reminder
import com.pelvevio.loitsio.domain.model.Subtask
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.domain.model.nextRespawnAt
import com.pelvevio.loitsio.domain.model.respawnedCopy
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TaskRespawnTest {
    private val utc = ZoneOffset.UTC
    private fun at(y: Int, m: Int, d: Int) = ZonedDateTime.of(y, m, d, 9, 0, 0, 0, utc).toInstant().toEpochMilli()
    private fun task(mode: TaskRespawnMode, interval: Int = 1) =
        Task("t", "Water plants", createdAt = 0L, dueDate = null, priority = 1, respawn = true,
            respawnMode = mode, respawnIntervalDays = interval)

    @Test
    fun nextRespawnFollowsMode() {
        // 31 January 2025 is a Friday, so WEEKDAYS skips the weekend to Monday the 3rd.
        val friday = at(2025, 1, 31)
        fun next(mode: TaskRespawnMode, interval: Int = 1) = task(mode, interval).nextRespawnAt(friday, utc)
        assertEquals(friday, next(TaskRespawnMode.IMMEDIATE))
        assertEquals(at(2025, 2, 1), next(TaskRespawnMode.DAILY))
        assertEquals(at(2025, 2, 3), next(TaskRespawnMode.WEEKDAYS))
        assertEquals(at(2025, 2, 7), next(TaskRespawnMode.WEEKLY))
        // February has no 31st, so a month later lands on the 28th.
        assertEquals(at(2025, 2, 28), next(TaskRespawnMode.MONTHLY))
        assertEquals(at(2025, 2, 3), next(TaskRespawnMode.CUSTOM, 3))
        // A custom interval of 0 acts as one day.
        assertEquals(at(2025, 2, 1), next(TaskRespawnMode.CUSTOM, 0))
    }

    @Test
    fun respawnedCopyShiftsDatesAndResetsProgress() {
        val day = 86_400_000L
        val done = task(TaskRespawnMode.DAILY).copy(
            dueDate = 2 * day, expiresAt = 3 * day, completed = true, completedAt = day, earnedXp = 90,
            subtasks = listOf(Subtask("Fill can", completed = true)),
            reminders = listOf(Reminder("r", "t", timeMillis = day)),
        )
        // Completed on day 1, a daily task comes back on day 2. createdAt moves from 0 to 2 days,
        // and every date shifts by the same 2 days: due 2 to 4, expiry 3 to 5, reminder 1 to 3.
        val copy = done.respawnedCopy(newId = "t2", completedAt = day, zoneId = utc)
        assertEquals(2 * day, copy.createdAt)
        assertEquals(listOf(4 * day, 5 * day, 2 * day), listOf(copy.dueDate, copy.expiresAt, copy.availableAt))
        assertEquals(listOf(false, null, 0), listOf(copy.completed, copy.completedAt, copy.earnedXp))
        // Subtasks keep their titles but lose their completion.
        assertEquals(listOf(Subtask("Fill can")), copy.subtasks)
        // The reminder now points at the new id t2.
        assertEquals("t2" to 3 * day, copy.reminders.single().let { it.taskId to it.timeMillis })
        // An immediate respawn has no availableAt.
        assertNull(task(TaskRespawnMode.IMMEDIATE).respawnedCopy(completedAt = day).availableAt)
    }
}
