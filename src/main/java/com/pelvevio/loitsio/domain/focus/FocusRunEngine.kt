/*
 * Holds one focus session as a single FocusUiState in a StateFlow and moves it through setup,
 * running, pausing, cancelling and completion. Callers open setup with showSetup, begin with
 * startRun, then drive time by calling tick with elapsed milliseconds. Finishing on a tick, or
 * cancelling with a partial claim, computes XP and leaves a FocusRunResult in lastResult until
 * clearResult. XP depends on progress: calendar-event targets use a duration-based formula, and
 * other targets use a base-reward formula.
 */
package com.pelvevio.loitsio.domain.focus

import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.model.FocusRun
import com.pelvevio.loitsio.domain.model.FocusRunResult
import com.pelvevio.loitsio.domain.model.FocusTarget
import com.pelvevio.loitsio.domain.model.FocusUiState
import com.pelvevio.loitsio.domain.model.LinkedTaskInfo
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FocusRunEngine {
    /**
     * The four preset runs are the only runs offered; all other fields keep their FocusUiState
     * defaults.
     */
    private val _state =
        MutableStateFlow(
            FocusUiState(
                availableRuns =
                listOf(
                        FocusRun.quickRun(),
                        FocusRun.standardRun(),
                        FocusRun.deepRun(),
                        FocusRun.focusRaid(),
                    ),
            ),
        )
    val state: StateFlow<FocusUiState> = _state.asStateFlow()

    fun updateAvailableTasks(tasks: List<LinkedTaskInfo>) {
        _state.update { it.copy(availableTasks = tasks) }
    }

    /**
     * Replaces both values wholesale; completedIds is stored as given, without being matched
     * against the event ids.
     */
    fun updateAvailableEvents(events: List<ExternalCalendarEvent>, completedIds: Set<String>) {
        _state.update {
            it.copy(availableEvents = events, completedEventIds = completedIds)
        }
    }

    /**
     * Resets the target to None and the description to empty so that a choice from an earlier
     * setup does not carry into this one.
     */
    fun showSetup(
        run: FocusRun,
        availableTasks: List<LinkedTaskInfo>,
        availableEvents: List<ExternalCalendarEvent>,
    ) {
        _state.update {
            it.copy(
                availableTasks = availableTasks,
                availableEvents = availableEvents,
                selectedTarget = FocusTarget.None,
                customDescription = "",
                isSetupVisible = true,
                setupRun = run,
            )
        }
    }

    fun hideSetup() {
        _state.update { it.copy(isSetupVisible = false, setupRun = null) }
    }

    fun updateSetup(
        selectedTarget: FocusTarget,
        description: String,
    ) {
        _state.update {
            it.copy(
                selectedTarget = selectedTarget,
                customDescription = description,
            )
        }
    }

    fun updateSetupRun(run: FocusRun) {
        _state.update { it.copy(setupRun = run) }
    }

    fun startRun(
        run: FocusRun,
        selectedTarget: FocusTarget,
        customDescription: String,
    ) {
        // Ignored while a run is active, so a second start cannot reset the running timer.
        if (_state.value.isRunning) return
        val now = System.currentTimeMillis()
        // The run's stored description comes from the target; only a None target falls back to the
        // user's custom text.
        val finalDescription =
            when (selectedTarget) {
                is FocusTarget.Task -> "Working on: ${selectedTarget.title}"

                is FocusTarget.CalendarEvent ->
                    "Focusing on event: ${selectedTarget.title}"

                is FocusTarget.QuickNote -> selectedTarget.note
                FocusTarget.None -> customDescription
            }
        // Clears lastResult and the pause flags and records the wall-clock start, which calendar
        // XP later compares with the event's start for its punctuality bonus.
        _state.update {
            it.copy(
                selectedTarget = selectedTarget,
                customDescription = customDescription,
                activeRun =
                run.copy(
                    description = finalDescription,
                    target = selectedTarget,
                ),
                remainingMillis = run.durationMillis,
                elapsedMillis = 0L,
                isRunning = true,
                isPaused = false,
                wasEverPaused = false,
                lastResult = null,
                isSetupVisible = false,
                setupRun = null,
                startTime = now,
            )
        }
    }

    fun pause() {
        val current = _state.value
        if (current.isRunning && !current.isPaused) {
            // wasEverPaused stays true until the next startRun, so a single pause forfeits the
            // calendar no-pause bonus even after resume.
            _state.update { it.copy(isPaused = true, wasEverPaused = true) }
        }
    }

    fun resume() {
        val current = _state.value
        if (current.isRunning && current.isPaused) {
            _state.update { it.copy(isPaused = false) }
        }
    }

    /**
     * Under 20% progress no XP could be earned, so the run is dropped at once; from 20% up,
     * pendingPartialClaim is raised for the caller to confirm with cancel or back out with
     * dismissCancel. For example, 4 of 25 minutes is 0.16 and cancels directly.
     */
    fun requestCancel() {
        val elapsed = _state.value.elapsedMillis
        // With no active run the divisor falls back to 1 to avoid dividing by zero.
        val duration = _state.value.activeRun?.durationMillis ?: 1L
        if (calculateProgress(elapsed, duration) < 0.2) {
            cancel(awardPartial = false)
        } else {
            _state.update { it.copy(pendingPartialClaim = true) }
        }
    }

    fun dismissCancel() {
        _state.update { it.copy(pendingPartialClaim = false) }
    }

    /**
     * Both branches stop the run and clear the pending claim; only a partial claim with an active
     * run leaves a result in lastResult, otherwise any earlier result is cleared.
     */
    fun cancel(awardPartial: Boolean) {
        val current = _state.value
        val run = current.activeRun
        if (awardPartial && run != null) {
            val progress =
                calculateProgress(current.elapsedMillis, run.durationMillis)
            val xp =
                calculateXP(
                    run = run,
                    progress = progress,
                    startTime = current.startTime,
                    wasCompleted = false,
                    wasEverPaused = current.wasEverPaused,
                )
            val partialResult =
                FocusRunResult(
                    runName = run.name,
                    wasCompleted = false,
                    progress = progress,
                    earnedXp = xp,
                    runDurationMillis = run.durationMillis,
                    targetTitle = run.target.displayTitle(),
                    description = run.description,
                )
            _state.update {
                it.copy(
                    activeRun = null,
                    remainingMillis = 0L,
                    elapsedMillis = 0L,
                    isRunning = false,
                    isPaused = false,
                    pendingPartialClaim = false,
                    lastResult = partialResult,
                )
            }
        } else {
            _state.update {
                it.copy(
                    activeRun = null,
                    remainingMillis = 0L,
                    elapsedMillis = 0L,
                    isRunning = false,
                    isPaused = false,
                    pendingPartialClaim = false,
                    lastResult = null,
                )
            }
        }
    }

    /**
     * deltaMillis comes from the caller's timer; idle or paused ticks change nothing, so paused
     * time is not counted.
     */
    fun tick(deltaMillis: Long) {
        val current = _state.value
        if (!current.isRunning || current.isPaused) return

        val nextRemaining = current.remainingMillis - deltaMillis
        val nextElapsed = current.elapsedMillis + deltaMillis

        // Completion triggers on the tick that reaches or passes zero; elapsed is capped at the
        // duration, so 1,000 ms left and a 1,500 ms tick still record exactly the run length.
        if (nextRemaining <= 0L) {
            // A running state without an active run returns without changing anything.
            val run = current.activeRun?: return
            val fullXp =
                calculateXP(
                    run = run,
                    progress = 1.0,
                    startTime = current.startTime,
                    wasCompleted = true,
                    wasEverPaused = current.wasEverPaused,
                )
            val result =
                FocusRunResult(
                    runName = run.name,
                    wasCompleted = true,
                    progress = 1.0,
                    earnedXp = fullXp,
                    runDurationMillis = run.durationMillis,
                    targetTitle = run.target.displayTitle(),
                    description = run.description,
                )
            _state.update {
                it.copy(
                    selectedTarget = run.target,
                    activeRun = null,
                    remainingMillis = 0L,
                    elapsedMillis = nextElapsed.coerceAtMost(run.durationMillis),
                    isRunning = false,
                    isPaused = false,
                    pendingPartialClaim = false,
                    lastResult = result,
                )
            }
        } else {
            _state.update {
                it.copy(
                    remainingMillis = nextRemaining,
                    elapsedMillis = nextElapsed,
                )
            }
        }
    }

    fun clearResult() {
        _state.update { it.copy(lastResult = null) }
    }

    /**
     * Clamped to 0..1: 15 of 25 minutes gives 0.6, and elapsed beyond the duration stays at 1.0.
     */
    fun calculateProgress(
        elapsed: Long,
        duration: Long,
    ): Double =
        (elapsed.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0)

    private fun calculateXP(
        run: FocusRun,
        progress: Double,
        startTime: Long,
        wasCompleted: Boolean,
        wasEverPaused: Boolean,
    ): Int {
        // Calendar-event targets use the duration-based formula; every other target uses the
        // base-reward formula.
        if (run.target is FocusTarget.CalendarEvent) {
            return calculateCalendarXP(
                run = run,
                run.target,
                progress = progress,
                startTime = startTime,
                wasCompleted = wasCompleted,
                wasEverPaused = wasEverPaused,
            )
        }
        // Only Task targets count as having a target here, so QuickNote and None earn no bonus.
        return calculateStandardXP(run, progress, run.target is FocusTarget.Task)
    }

    /**
     * For base 100 with a Task: under 0.2 gives 0, a full run gives 100 + 25 = 125, and 0.6 gives
     * 30 + round(7.5) = 38, so unfinished runs earn half of the proportional base and bonus.
     */
    private fun calculateStandardXP(
        run: FocusRun,
        progress: Double,
        hasTarget: Boolean,
    ): Int =
        when {
            progress < 0.20 -> 0
            progress >= 1.0 ->
                run.baseXpReward +
                    if (hasTarget) {
                        (run.baseXpReward * 0.25).roundToInt()
                    } else {
                        0
                    }
            else ->
                ((run.baseXpReward * progress * 0.50).roundToInt()) +
                    (
                            (
                                    if (hasTarget) {
                                        (run.baseXpReward * 0.25).roundToInt()
                                    } else {
                                        0
                                    } * progress * 0.50
                                    ).roundToInt()
                            )
        }

    /**
     * Pays 2.6 XP per run minute: a 25-minute run has base 65, and a completed, punctual, unpaused
     * run covering the event earns 65 + 16 + 13 + 7 = 101.
     */
    private fun calculateCalendarXP(
        run: FocusRun,
        target: FocusTarget.CalendarEvent,
        progress: Double,
        startTime: Long,
        wasCompleted: Boolean,
        wasEverPaused: Boolean,
    ): Int {
        // From tick this is reached only with progress 1.0; cancel passes the real progress.
        if (progress < 0.20) return 0

        val durationMinutes = run.durationMillis / 60_000.0
        val baseEventXp = (2.6 * durationMinutes).roundToInt()
        var finalXp = baseEventXp

        if (wasCompleted) {
            val eventDuration = target.endMillis - target.startMillis
            // Run covers at least 80% of the event's length
            if (run.durationMillis >= eventDuration * 0.8) {
                finalXp += (baseEventXp * 0.25).roundToInt()
            }
            // Close start to schedule (within 5 minutes)
            if (kotlin.math.abs(startTime - target.startMillis) <= 5 * 60_000L) {
                finalXp += (baseEventXp * 0.20).roundToInt()
            }
            // Zero pause
            if (!wasEverPaused) {
                finalXp += (baseEventXp * 0.10).roundToInt()
            }
        } else {
            // Unfinished runs get no bonuses: the 25-minute base of 65 at 0.5 progress yields
            // round(16.25) = 16.
            finalXp = (finalXp * progress * 0.50).roundToInt()
        }

        // Caps calendar XP at 300; a completed 116-minute run already has a base of 302 before
        // bonuses.
        return finalXp.coerceAtMost(300)
    }

    /**
     * Floors to whole seconds, so 1,999 ms remaining reads as 1.
     */
    fun getRemainingSeconds(): Long =
        kotlin.math.floor(_state.value.remainingMillis / 1000.0).toLong()

    /**
     * Same completed-run sum as the standard formula: base 40 with a target gives 40 + 10 = 50.
     */
    fun calculateFullXp(
        baseXp: Int,
        hasTarget: Boolean,
    ): Int {
        val bonus =
            if (hasTarget) {
                (baseXp * 0.25).roundToInt()
            } else {
                0
            }
        return baseXp + bonus
    }

    /**
     * Same as the standard in-progress branch: base 60 with a target at 0.5 gives 15 + round(3.75)
     * = 19. It has no full-completion case, so 1.0 yields half of the base plus the bonus.
     */
    fun calculatePartialXp(
        baseXp: Int,
        progress: Double,
        hasTarget: Boolean,
    ): Int {
        if (progress < 0.20) return 0
        val standardPortion = (baseXp * progress * 0.50).roundToInt()
        val bonusPortion =
            (
                    if (hasTarget) {
                        (baseXp * 0.25).roundToInt()
                    } else {
                        0
                    } * progress * 0.50
                    )
        return standardPortion + bonusPortion.roundToInt()
    }
}
