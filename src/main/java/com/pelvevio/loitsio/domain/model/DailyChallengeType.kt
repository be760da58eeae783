/*
 * Kinds of progress a DailyChallenge tracks; updateProgress matches challenges by this value.
 */
package com.pelvevio.loitsio.domain.model

enum class DailyChallengeType {
    COMPLETE_TASKS,
    COMPLETE_PRIORITY_TASKS,
    FOCUS_MINUTES,
    RECOVER_OVERDUE
}
