package com.pelvevio.loitsio.domain.task

sealed interface TaskValidationResult {
    data object Valid : TaskValidationResult

    data class Invalid(val message: String) : TaskValidationResult
}
