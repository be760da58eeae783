/*
 * Checks task input one field at a time, returning Valid or an Invalid result that carries a
 * user-facing message.
 */
package com.pelvevio.loitsio.domain.task

class TaskValidator {
    fun validateTitle(title: String): TaskValidationResult {
        return if (title.isBlank()) {
            TaskValidationResult.Invalid("Task title cannot be empty.")
        } else {
            TaskValidationResult.Valid
        }
    }

    fun validatePriority(priority: Int): TaskValidationResult {
        // Both bounds are inclusive: 1, 2 and 3 pass, while 0 or 4 fail.
        return if (priority in MIN_PRIORITY..MAX_PRIORITY) {
            TaskValidationResult.Valid
        } else {
            TaskValidationResult.Invalid("Task priority must be between $MIN_PRIORITY and $MAX_PRIORITY.")
        }
    }

    private companion object {
        const val MIN_PRIORITY = 1
        const val MAX_PRIORITY = 3
    }
}
