/*
 * Holds one immutable snapshot of the focus screen: the runs, tasks and events that can be chosen,
 * the selected target, and the timer's progress and pause flags.
 */
package com.pelvevio.loitsio.domain.model

/**
 * Every field has a default, so FocusUiState() is an idle, empty state, and copy() can change
 * single fields while the rest carry over.
 */
data class FocusUiState(
    val availableRuns: List<FocusRun> = emptyList(),
    val availableTasks: List<LinkedTaskInfo> = emptyList(),
    val availableEvents: List<ExternalCalendarEvent> = emptyList(),
    val completedEventIds: Set<String> = emptySet(),
    val selectedTarget: FocusTarget = FocusTarget.None,
    val customDescription: String = "",
    val activeRun: FocusRun? = null,
    val remainingMillis: Long = 0L,
    val elapsedMillis: Long = 0L,
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val wasEverPaused: Boolean = false,
    val pendingPartialClaim: Boolean = false,
    val lastResult: FocusRunResult? = null,
    val isSetupVisible: Boolean = false,
    val setupRun: FocusRun? = null,
    val startTime: Long = 0L,
)
