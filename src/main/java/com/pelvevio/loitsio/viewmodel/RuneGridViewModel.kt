/*
 * Keeps the Rune Grid state as a StateFlow loaded from GameSessionStore. Every action swaps in a
 * new value, either from RuneGridEngine or from a copy. A collector started in init saves each
 * value it receives, so actions never save for themselves.
 */
package com.pelvevio.loitsio.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.loitsio.data.games.GameSessionStore
import com.pelvevio.loitsio.feature.runegrid.RuneGridEngine
import com.pelvevio.loitsio.feature.runegrid.RuneGridMode
import com.pelvevio.loitsio.feature.runegrid.RuneGridState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RuneGridViewModel(application: Application) : AndroidViewModel(application) {
    private val engine = RuneGridEngine()
    private val sessionStore = GameSessionStore(application)

    private val _state = MutableStateFlow(sessionStore.loadRuneGrid())
    val state = _state.asStateFlow()

    private val _saveStatus = MutableStateFlow("SAVED")
    val saveStatus = _saveStatus.asStateFlow()

    init {
        // Persists every emitted state.
        viewModelScope.launch {
            // The first value collected is the loaded state, so it is written back once at
            // startup. StateFlow skips values equal to the current one and may drop values in
            // between, so the number of saves can be smaller than the number of actions.
            state.collect { currentState ->
                _saveStatus.value = "SAVING…"
                sessionStore.saveRuneGrid(currentState)
                _saveStatus.value = "SAVED"
            }
        }
    }

    fun setFactors(columns: Int, rows: Int) {
        _state.value = engine.setFactors(_state.value, columns, rows)
    }

    fun start() {
        _state.value = _state.value.copy(started = true)
    }

    fun newGame() {
        // Replaces the whole state with defaults, so mode and feedback are reset, and only started
        // is set to true.
        _state.value = RuneGridState(started = true)
    }

    fun resetSession() {
        // Clears the store first. The state that newGame then emits is saved by the collector, so
        // the store ends up holding a fresh game.
        sessionStore.clearRuneGrid()
        newGame()
    }

    fun adjustFirst(delta: Int) {
        _state.value = engine.adjustFirst(_state.value, delta)
    }

    fun adjustSecond(delta: Int) {
        _state.value = engine.adjustSecond(_state.value, delta)
    }

    fun swap() {
        _state.value = engine.swap(_state.value)
    }

    fun randomExplore() {
        // Explore mode is forced before the engine call, as it is in clear.
        _state.value = engine.randomExplore(_state.value.copy(mode = RuneGridMode.Explore))
    }

    fun clear() {
        _state.value = engine.clear(_state.value.copy(mode = RuneGridMode.Explore))
    }

    fun startChallenge() {
        _state.value = engine.startChallenge(_state.value)
    }

    fun startSprint() {
        _state.value = engine.startSprint(_state.value)
    }

    fun checkSprint() {
        _state.value = engine.checkSprint(_state.value)
    }

    fun checkChallenge() {
        _state.value = engine.checkChallenge(_state.value)
    }

    fun nextChallenge() {
        _state.value = engine.nextChallenge(_state.value)
    }

    fun explore() {
        // Leaves the other modes without calling the engine, and drops any feedback shown there.
        _state.value = _state.value.copy(mode = RuneGridMode.Explore, feedback = null)
    }
}
