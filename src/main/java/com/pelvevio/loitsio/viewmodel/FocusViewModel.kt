/*
 * Runs a timed focus session screen by passing user actions to a FocusRunEngine and exposing the
 * engine's state flow directly as the UI state. Incoming task lists, and today's calendar events
 * once permission is granted, are fed into the engine as selectable targets. Starting or resuming
 * a run launches a one-second ticking coroutine and starts or refreshes a foreground service
 * showing the remaining time. Pausing or cancelling stops the ticking, and cancelling also stops
 * the service. When a run completes, or is cancelled with positive XP claimed, the callbacks
 * receive XP and focused minutes, and a calendar-event target is stored as completed.
 */
package com.pelvevio.loitsio.viewmodel

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.loitsio.data.local.CompletedEventDao
import com.pelvevio.loitsio.data.local.entities.CompletedEventEntity
import com.pelvevio.loitsio.domain.focus.FocusRunEngine
import com.pelvevio.loitsio.domain.model.FocusRun
import com.pelvevio.loitsio.domain.model.FocusTarget
import com.pelvevio.loitsio.domain.model.FocusUiState
import com.pelvevio.loitsio.domain.model.LinkedTaskInfo
import com.pelvevio.loitsio.domain.repository.CalendarEventRepository
import com.pelvevio.loitsio.domain.repository.TaskRepository
import com.pelvevio.loitsio.service.FocusRunForegroundService
import com.pelvevio.loitsio.service.LoitsioNotificationHelper
import com.pelvevio.loitsio.util.DateFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The repositories and the DAO may be null; when they are, the matching target feeds and the
 * completion recording are skipped. Both callbacks default to doing nothing.
 */
class FocusViewModel(
    application: Application,
    private val taskRepository: TaskRepository? = null,
    private val calendarEventRepository: CalendarEventRepository? = null,
    private val completedEventDao: CompletedEventDao? = null,
    private val onXpEarned: (Int) -> Unit = {},
    private val onFocusCompleted: (Int) -> Unit = {}
) : AndroidViewModel(application) {
    private val engine = FocusRunEngine()
    val uiState: StateFlow<FocusUiState> = engine.state
    // At most one ticking coroutine exists at a time; null means nothing is ticking, and
    // startTimer relies on that to avoid launching a second loop.
    private var timerJob: Job? = null
    // Starts false, so no calendar query runs until setCalendarPermissionGranted(true) is called.
    private val isCalendarPermissionGranted = MutableStateFlow(false)

    init {
        taskRepository?.tasks
            ?.onEach { tasks ->
                val linkedTasks = tasks.map { task ->
                    LinkedTaskInfo(task.id, task.title)
                }
                engine.updateAvailableTasks(linkedTasks)
            }
            ?.launchIn(viewModelScope)

        if (calendarEventRepository != null && completedEventDao != null) {
            // Re-runs on every change to the permission flag or to the completed-events flow,
            // re-querying today's events each time. The "not ended yet" filter uses the clock at
            // that moment.
            combine(
                isCalendarPermissionGranted,
                completedEventDao.observeCompletedEvents()
            ) { hasPermission, completedEvents ->
                if (!hasPermission) return@combine

                // Today's events, from midnight to the last millisecond of the day
                val today = DateFormatter.today()
                val start = DateFormatter.toEpochMillis(today)
                val end = DateFormatter.toEpochMillis(today.plusDays(1)) - 1L
                val events = calendarEventRepository.getEvents(start, end)
                // Only timed events that have not ended yet can be focus targets
                val filteredEvents = events.filter { !it.allDay && it.endMillis > System.currentTimeMillis() }
                val completedIds = completedEvents.map { it.eventId }.toSet()
                engine.updateAvailableEvents(filteredEvents, completedIds)
            }.launchIn(viewModelScope)
        }
    }

    fun setCalendarPermissionGranted(granted: Boolean) {
        isCalendarPermissionGranted.value = granted
    }

    fun onRunSelected(run: FocusRun) {
        // Passes the currently available tasks and events from state so setup opens with the
        // latest lists.
        engine.showSetup(run, uiState.value.availableTasks, uiState.value.availableEvents)
    }

    fun onSetupRunChanged(run: FocusRun) {
        engine.updateSetupRun(run)
    }

    fun onTargetSelected(target: FocusTarget) {
        engine.updateSetup(target, uiState.value.customDescription)
    }

    fun onDescriptionChanged(description: String) {
        engine.updateSetup(uiState.value.selectedTarget, description)
    }

    fun onCancelSetup() {
        engine.hideSetup()
    }

    // Sets target and description together, whereas the single-argument overload keeps the current
    // description.
    fun onTargetSelected(target: FocusTarget, customDescription: String) {
        engine.updateSetup(target, customDescription)
    }

    fun startRun(run: FocusRun, selectedTarget: FocusTarget, customDescription: String) {
        // The engine must start the run first: startForegroundService reads activeRun from state
        // and returns without starting anything while it is null.
        engine.startRun(run, selectedTarget, customDescription)
        startTimer()
        startForegroundService()
    }

    fun pause() {
        engine.pause()
        stopTimer()
        // true makes the notification name end in " (Paused)".
        updateForegroundService(true)
    }

    fun resume() {
        engine.resume()
        startTimer()
        updateForegroundService(false)
    }

    fun requestCancel() {
        engine.requestCancel()
        stopTimer()
        stopForegroundService()
    }

    fun confirmCancel(claimXp: Boolean) {
        // Run and target are read before engine.cancel, so values from before the cancellation are
        // used afterwards.
        val activeRun = uiState.value.activeRun
        val target = activeRun?.target
        engine.cancel(claimXp)
        stopTimer()
        stopForegroundService()
        
        val result = uiState.value.lastResult
        if (claimXp && result != null && result.earnedXp > 0) {
            onXpEarned(result.earnedXp)
            // Focused minutes are the completed share of the run's duration
            onFocusCompleted(((activeRun?.durationMillis ?: 0L) * result.progress / 60_000.0).toInt())
            handleTargetCompletion(target)
        }
    }

    fun dismissCancelDialog() {
        engine.dismissCancel()
        val state = uiState.value
        // Only restarts ticking for a run that is still running and not paused.
        if (state.activeRun != null && state.isRunning && !state.isPaused) {
            startTimer()
        }
    }

    fun clearResult() {
        engine.clearResult()
    }

    private fun startTimer() {
        if (timerJob != null) return
        timerJob = viewModelScope.launch {
            val tick = 1_000L
            while (true) {
                // The delay comes first, so the first tick lands one second after start or resume,
                // and each tick advances the engine by exactly 1,000 ms.
                delay(tick)
                engine.tick(tick)
                
                val state = uiState.value
                // Re-sends the service intent on every tick so the notification shows the new
                // remaining time.
                updateForegroundService(state.isPaused)

                val result = state.lastResult
                if (result != null && result.wasCompleted) {
                    onXpEarned(result.earnedXp)
                    // Integer division truncates, e.g. 1,500,000 ms gives 25 minutes and 90,000 ms
                    // gives 1.
                    onFocusCompleted((result.runDurationMillis / 60_000L).toInt())
                    handleTargetCompletion(state.selectedTarget)
                    stopForegroundService()
                    val app = getApplication<Application>()
                    LoitsioNotificationHelper.notifyFocusCompleted(
                        app,
                        LoitsioNotificationHelper.createFocusRunCompletedNotification(app, result.runName, result.earnedXp)
                    )
                    // Cleared here rather than through stopTimer, which would cancel this running
                    // coroutine; clearing it lets a later startTimer launch a new loop.
                    timerJob = null
                    break
                }
            }
        }
    }

    private fun startForegroundService() {
        val state = uiState.value
        val run = state.activeRun ?: return
        // Carries the run name, the formatted remaining time, the total duration and the raw
        // remaining milliseconds.
        val intent = Intent(getApplication(), FocusRunForegroundService::class.java).apply {
            putExtra(FocusRunForegroundService.EXTRA_RUN_NAME, run.name)
            putExtra(FocusRunForegroundService.EXTRA_REMAINING_TIME, formatRemainingTime(state.remainingMillis))
            putExtra(FocusRunForegroundService.EXTRA_TOTAL_TIME, run.durationMillis)
            putExtra(FocusRunForegroundService.EXTRA_REMAINING_MILLIS, state.remainingMillis)
        }
        getApplication<Application>().startForegroundService(intent)
    }

    private fun updateForegroundService(isPaused: Boolean) {
        val state = uiState.value
        val run = state.activeRun ?: return
        val intent = Intent(getApplication(), FocusRunForegroundService::class.java).apply {
            putExtra(FocusRunForegroundService.EXTRA_RUN_NAME, run.name + if (isPaused) " (Paused)" else "")
            putExtra(FocusRunForegroundService.EXTRA_REMAINING_TIME, formatRemainingTime(state.remainingMillis))
            putExtra(FocusRunForegroundService.EXTRA_TOTAL_TIME, run.durationMillis)
            putExtra(FocusRunForegroundService.EXTRA_REMAINING_MILLIS, state.remainingMillis)
        }
        // A repeated start request delivers the new intent to an already running service, so the
        // same call serves for updates.
        getApplication<Application>().startForegroundService(intent)
    }

    private fun stopForegroundService() {
        val intent = Intent(getApplication(), FocusRunForegroundService::class.java)
        getApplication<Application>().stopService(intent)
    }

    // Example: 3,725,000 ms gives hours 1, minutes 2, seconds 5, so "01:02:05"; 65,000 ms has no
    // hours and gives "01:05".
    private fun formatRemainingTime(millis: Long): String {
        val seconds = (millis / 1000) % 60
        val minutes = (millis / 60000) % 60
        val hours = millis / 3600000
        return if (hours > 0) {
            "%02d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }

    private fun handleTargetCompletion(target: FocusTarget?) {
        // Only calendar-event targets are recorded, stamped with the current time; task targets
        // and a null target do nothing.
        if (target is FocusTarget.CalendarEvent && completedEventDao != null) {
            viewModelScope.launch {
                completedEventDao.insert(CompletedEventEntity(target.eventId, System.currentTimeMillis()))
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the ticking loop when the ViewModel is cleared.
        stopTimer()
    }
}
