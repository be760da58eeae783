/*
 * Ways a completed task's next start time is scheduled.
 */
package com.pelvevio.loitsio.domain.model

enum class TaskRespawnMode {
    IMMEDIATE,
    DAILY,
    WEEKDAYS,
    WEEKLY,
    MONTHLY,
    CUSTOM
}
