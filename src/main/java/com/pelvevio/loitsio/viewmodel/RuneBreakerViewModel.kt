/*
 * Keeps one Rune Breaker run as a StateFlow loaded from GameSessionStore, and a run saved while
 * PLAYING reopens as PAUSED. One coroutine steps the engine by the real elapsed milliseconds and
 * the current horizontal input, but only while the status is PLAYING. A second coroutine writes
 * the state about once a second when it differs from the last write. User actions swap in a new
 * state from the engine, and most of them also call saveNow at once. Tilt settings live in their
 * own flow and are not saved by this class.
 */
package com.pelvevio.loitsio.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.loitsio.data.games.GameSessionStore
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerEngine
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerTiltSettings
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RuneBreakerViewModel(application: Application) : AndroidViewModel(application) {
    private val engine = RuneBreakerEngine()
    private val sessionStore = GameSessionStore(application)
    /**
     * Held between frames and read on every tick. Setting it to zero on a navigation pause, a new
     * game or a reset stops an old tilt from moving the paddle later.
     */
    private var horizontalInput = 0.0

    // A run that was playing when saved comes back paused.
    private val _state = MutableStateFlow(
        sessionStore.loadRuneBreaker().let { restored ->
            if (restored.status == RuneBreakerStatus.PLAYING) restored.copy(status = RuneBreakerStatus.PAUSED) else restored
        }
    )
    val state = _state.asStateFlow()

    private val _tiltSettings = MutableStateFlow(RuneBreakerTiltSettings())
    val tiltSettings = _tiltSettings.asStateFlow()

    private val _saveStatus = MutableStateFlow("SAVED")
    val saveStatus = _saveStatus.asStateFlow()

    init {
        // Game loop: advances the engine by the real elapsed time while playing.
        viewModelScope.launch {
            var previous = SystemClock.elapsedRealtime()
            while (isActive) {
                delay(FRAME_DELAY_MILLIS)
                val now = SystemClock.elapsedRealtime()
                // An 8 ms delay often wakes later than asked, for example after 11 ms, so the
                // engine gets the measured 11 and not the constant.
                val delta = (now - previous).coerceAtLeast(0)
                previous = now
                // previous moves forward on every tick, even when paused. Resuming after 10 s
                // therefore gives a delta near 8 ms, not 10000.
                if (_state.value.status == RuneBreakerStatus.PLAYING) {
                    _state.value = engine.update(_state.value, horizontalInput, delta)
                }
            }
        }

        // Autosave: persists the state periodically whenever it has changed.
        viewModelScope.launch {
            // Starts at the restored state, so nothing is written until something changes, as
            // judged by RuneBreakerState's equals.
            var previousSaved = _state.value
            while (isActive) {
                delay(SAVE_INTERVAL_MILLIS)
                val currentState = _state.value
                if (currentState != previousSaved) {
                    _saveStatus.value = "SAVING…"
                    sessionStore.saveRuneBreaker(currentState)
                    previousSaved = currentState
                    _saveStatus.value = "SAVED"
                }
            }
        }
    }

    fun startRun() {
        _state.value = engine.start(_state.value)
        saveNow()
    }

    fun launchBall() {
        // Calls the same engine.start as startRun, but only for a run already started and waiting
        // in READY, and it does not save right away.
        if (_state.value.started && _state.value.status == RuneBreakerStatus.READY) {
            _state.value = engine.start(_state.value)
        }
    }

    fun togglePause() {
        _state.value = engine.togglePause(_state.value)
        saveNow()
    }

    fun activateCrystalSurge() {
        _state.value = engine.activateCrystalSurge(_state.value)
        saveNow()
    }

    fun consumeReward(rewardId: Long) {
        _state.value = engine.consumeReward(_state.value, rewardId)
        saveNow()
    }

    fun pauseForNavigation() {
        horizontalInput = 0.0
        if (_state.value.status == RuneBreakerStatus.PLAYING) {
            // The status is checked first because togglePause would resume a run that is already
            // paused.
            _state.value = engine.togglePause(_state.value)
        }
        saveNow()
    }

    fun nextLevel() {
        // Moves to the next level and starts it in one step, so the run does not stop between
        // levels.
        _state.value = engine.start(engine.advanceLevel(_state.value))
        saveNow()
    }

    fun newGame() {
        horizontalInput = 0.0
        // Carries the high score into the fresh game. resetAllProgress calls newGame() without it.
        _state.value = engine.newGame(_state.value.highScore)
        saveNow()
    }

    fun resetAllProgress() {
        horizontalInput = 0.0
        sessionStore.clearRuneBreakerProgress()
        _state.value = engine.newGame()
        saveNow()
    }

    fun setHorizontalInput(input: Double) {
        horizontalInput = input.coerceIn(-1.0, 1.0)
    }

    fun movePaddleTo(worldX: Double) {
        // Not saved at once; the autosave loop writes it within about a second.
        _state.value = engine.movePaddleTo(_state.value, worldX)
    }

    fun setTiltSensitivity(sensitivity: Double) {
        // Out-of-range values are clamped, for example 2.0 becomes 1.5.
        _tiltSettings.value = _tiltSettings.value.copy(sensitivity = sensitivity.coerceIn(0.5, 1.5))
    }

    fun toggleTiltInversion() {
        _tiltSettings.value = _tiltSettings.value.copy(inverted = !_tiltSettings.value.inverted)
    }

    override fun onCleared() {
        // viewModelScope is cancelled when the view model is cleared, which stops the autosave
        // loop, so the last state is written here directly.
        sessionStore.saveRuneBreaker(_state.value)
        super.onCleared()
    }

    private fun saveNow() {
        // Runs start to end on the caller's thread, with no suspension between the two status
        // writes.
        _saveStatus.value = "SAVING…"
        sessionStore.saveRuneBreaker(_state.value)
        _saveStatus.value = "SAVED"
    }

    private companion object {
        const val FRAME_DELAY_MILLIS = 8L
        const val SAVE_INTERVAL_MILLIS = 1_000L
    }
}
