/*
 * Builds a fixed sample of 29 tasks whose times are all offsets from a timestamp the caller passes
 * in, so the same call made later shifts every date along with it. The object keeps only two
 * private time constants, and each call to tasks builds a new list with fresh random IDs. Of the
 * 29 tasks, 6 are already overdue, 4 have no due date and 19 are due later. For priority, 11 tasks
 * have 1, 10 have 2 and 8 have 3.
 */
package com.pelvevio.loitsio.data

import com.pelvevio.loitsio.domain.model.Task
import java.util.UUID

/**
 * Holds no mutable state, so calls can run in any order and none affects another; only the now
 * argument changes the times in the result.
 */
object FakeData {
    /**
     * The trailing L makes this a Long, so every constant and product built from it is Long math:
     * 60 * 60 * 1000 gives 3,600,000 ms. Without it, larger offsets would overflow Int. For
     * example, 25 * DAY is 2,160,000,000, which is above the Int maximum of 2,147,483,647.
     */
    private const val HOUR = 60 * 60 * 1000L
    /**
     * Equals 86,400,000 ms. Because it is derived from HOUR, both constants stay in milliseconds,
     * so the now argument must be in milliseconds as well; a value in seconds would make every
     * offset about a thousand times too large.
     */
    private const val DAY = 24 * HOUR

    /**
     * Every time is an offset from now, in the same millisecond unit, so the sample stays current
     * whenever it is built. IDs come from UUID.randomUUID, so two calls never return matching IDs
     * for the same task. Every createdAt is before now and before its own dueDate. Priorities span 1
     * to 3. Due dates mix overdue (dueDate below now), upcoming and null. For example, now - 2 * DAY
     * with a dueDate of now + 4 * HOUR means the task was created 172,800,000 ms ago and is due in
     * 14,400,000 ms.
     */
    fun tasks(now: Long): List<Task> = listOf(
        Task(UUID.randomUUID().toString(), "Critical Project Deadline", createdAt = now - 2 * DAY, dueDate = now + 4 * HOUR, priority = 3),
        Task(UUID.randomUUID().toString(), "Gym Session", createdAt = now - DAY, dueDate = now + 2 * DAY, priority = 2),
        Task(UUID.randomUUID().toString(), "Clean the kitchen", createdAt = now - 5 * DAY, dueDate = now - DAY, priority = 1),

        Task(UUID.randomUUID().toString(), "Read Sci-Fi Novel", createdAt = now - 3 * DAY, dueDate = null, priority = 2),
        Task(UUID.randomUUID().toString(), "Quick Email Reply", createdAt = now - HOUR, dueDate = now + DAY, priority = 1),
        Task(UUID.randomUUID().toString(), "Submit invoice batch", createdAt = now - 3 * DAY, dueDate = now + 2 * HOUR, priority = 3),
        Task(UUID.randomUUID().toString(), "Prepare sprint demo notes", createdAt = now - 2 * DAY, dueDate = now + 8 * HOUR, priority = 3),
        Task(UUID.randomUUID().toString(), "Review pull requests", createdAt = now - 10 * HOUR, dueDate = now + 18 * HOUR, priority = 2),
        Task(UUID.randomUUID().toString(), "Update roadmap board", createdAt = now - 4 * DAY, dueDate = now + 3 * DAY, priority = 2),

        Task(UUID.randomUUID().toString(), "Backup project assets", createdAt = now - 6 * DAY, dueDate = now + 5 * DAY, priority = 1),
        Task(UUID.randomUUID().toString(), "Book dentist appointment", createdAt = now - 8 * DAY, dueDate = now + 9 * DAY, priority = 1),
        Task(UUID.randomUUID().toString(), "Plan weekly meals", createdAt = now - 20 * HOUR, dueDate = now + 30 * HOUR, priority = 1),
        Task(UUID.randomUUID().toString(), "Fix notification copy", createdAt = now - 5 * DAY, dueDate = now - 6 * HOUR, priority = 2),
        Task(UUID.randomUUID().toString(), "Renew software license", createdAt = now - 12 * DAY, dueDate = now - 2 * DAY, priority = 3),
        Task(UUID.randomUUID().toString(), "Archive old receipts", createdAt = now - 25 * DAY, dueDate = now - 9 * DAY, priority = 1),

        Task(UUID.randomUUID().toString(), "Refactor task card spacing", createdAt = now - 4 * DAY, dueDate = now + 12 * DAY, priority = 2),
        Task(UUID.randomUUID().toString(), "Draft launch checklist", createdAt = now - 7 * DAY, dueDate = now + 14 * DAY, priority = 3),
        Task(UUID.randomUUID().toString(), "Water balcony plants", createdAt = now - 2 * DAY, dueDate = now + 10 * HOUR, priority = 1),
        Task(UUID.randomUUID().toString(), "Schedule team retro", createdAt = now - 6 * HOUR, dueDate = now + 2 * DAY, priority = 2),
        Task(UUID.randomUUID().toString(), "Write app store subtitle", createdAt = now - 3 * DAY, dueDate = null, priority = 2),
        Task(UUID.randomUUID().toString(), "Organize download folder", createdAt = now - 14 * DAY, dueDate = null, priority = 1),
        Task(UUID.randomUUID().toString(), "Prototype reward tooltip", createdAt = now - DAY, dueDate = now + 4 * DAY, priority = 2),
        Task(UUID.randomUUID().toString(), "Finalize budget review", createdAt = now - 9 * DAY, dueDate = now + DAY, priority = 3),
        Task(UUID.randomUUID().toString(), "Clean test device storage", createdAt = now - 16 * DAY, dueDate = now - 15 * DAY, priority = 1),

        Task(UUID.randomUUID().toString(), "Call internet provider", createdAt = now - 11 * DAY, dueDate = now - 20 * HOUR, priority = 2),
        Task(UUID.randomUUID().toString(), "Review analytics events", createdAt = now - 18 * HOUR, dueDate = now + 6 * DAY, priority = 3),
        Task(UUID.randomUUID().toString(), "Stretch break", createdAt = now - HOUR, dueDate = now + 3 * HOUR, priority = 1),
        Task(UUID.randomUUID().toString(), "Sketch pixel badge ideas", createdAt = now - 5 * DAY, dueDate = null, priority = 1),
        Task(UUID.randomUUID().toString(), "Publish weekly changelog", createdAt = now - 2 * DAY, dueDate = now + 20 * HOUR, priority = 3)
    )
}
