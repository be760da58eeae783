/*
 * Runs one game of Rune Blocks and exposes its state as a StateFlow. The state is restored from
 * GameSessionStore on creation, with the high score read from shared preferences, and two
 * collectors write every new state back to both stores. A coroutine loop ticks every 50 ms: it
 * asks RuneBlocksEngine to advance time, repeats held sideways moves, applies gravity and soft
 * drop, and finishes row clears. The action methods replace the state through the same engine, so
 * the loop and user actions all read and write the single `_state` value.
 */
package com.pelvevio.loitsio.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.loitsio.data.games.GameSessionStore
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.rune.RuneBlocksEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RuneBlocksViewModel(application: Application) : AndroidViewModel(application) {
    private val engine = RuneBlocksEngine()
    private val preferences = application.getSharedPreferences("rune_blocks_progress", Context.MODE_PRIVATE)
    private val sessionStore = GameSessionStore(application)
    /**
     * A run restored as started and paused, but not over and not finished as a challenge, is
     * unpaused, so it continues at once instead of staying paused.
     */
    private val _state = MutableStateFlow(
        sessionStore.loadRuneBlocks(preferences.getInt(KeyHighScore, 0)).let { restored ->
            if (restored.started && restored.paused && !restored.gameOver && !restored.challengeCompleted) {
                restored.copy(paused = false)
            } else {
                restored
            }
        },
    )
    val state: StateFlow<RuneBlocksState> = _state.asStateFlow()
    /**
     * Holds "SAVING…" while a state is being written to the session store and "SAVED" otherwise.
     */
    private val _saveStatus = MutableStateFlow("SAVED")
    val saveStatus: StateFlow<String> = _saveStatus.asStateFlow()

    init {
        // The high score is written on every distinct state, since StateFlow only emits values
        // that differ from the last one.
        viewModelScope.launch { state.collect { preferences.edit().putInt(KeyHighScore, it.highScore).apply() } }
        viewModelScope.launch {
            state.collect {
                // The status flips to "SAVING…" before the store call and back to "SAVED" after it
                // returns.
                _saveStatus.value = "SAVING…"
                sessionStore.saveRuneBlocks(it)
                _saveStatus.value = "SAVED"
            }
        }
        // Game loop: advances time, applies gravity and soft drop, and clears completed rows.
        viewModelScope.launch {
            val tickMillis = 50L
            var gravityElapsed = 0L
            var dropElapsed = 0L
            var dropDelayMillis = 150L
            var holdElapsed = 0L
            while (isActive) {
                delay(tickMillis)
                // advanceTime is applied on every tick, even when the run is not active; the gated
                // work below runs only while the run is started, unpaused and unfinished.
                var updated = engine.advanceTime(_state.value, tickMillis)
                // The piece is taken before this tick's moves so the check after the branch can
                // spot a newly spawned piece.
                var pieceBefore = _state.value.activePiece
                if (updated.started && !updated.paused && !updated.gameOver && !updated.challengeCompleted) {
                    // A held drag repeats its sideways move every 150 ms.
                    holdElapsed = if (updated.holdDirection == 0) 0L else holdElapsed + tickMillis
                    // With 50 ms ticks, the counter reaches 150 on the third tick, so a held move
                    // repeats every third tick.
                    if (holdElapsed >= 150L) {
                        updated = engine.move(updated, updated.holdDirection)
                        // Resetting pieceBefore keeps a sideways shift from being taken as a new
                        // piece.
                        pieceBefore = updated.activePiece
                        holdElapsed = 0L
                    }
                    if (updated.clearingRows.isNotEmpty()) {
                        // The pause lets the clearing rows be shown; gravity and drop timers do
                        // not run during it.
                        delay(600)
                        // The state is read again so actions taken during the wait are kept.
                        updated = _state.value
                        if (updated.clearingRows.isNotEmpty()) updated = engine.clearRows(updated)
                        // Resetting holdUsed lets the new piece use hold once.
                        if (!updated.gameOver && updated.activePiece == null) updated = engine.spawn(updated).copy(holdUsed = false)
                        gravityElapsed = 0L
                        dropElapsed = 0L
                    } else {
                        gravityElapsed += tickMillis
                        if (gravityElapsed >= gravityDelay(updated.level)) {
                            val moved = engine.move(updated, 0, 1)
                            // An unchanged state means the piece cannot go lower, so hardDrop
                            // locks it in place. The next piece is spawned here unless rows are
                            // clearing, in which case the clear branch spawns it, or the game is
                            // over.
                            updated = if (moved != updated) {
                                moved
                            } else {
                                val dropped = engine.hardDrop(updated)
                                if (dropped.clearingRows.isEmpty() && !dropped.gameOver) engine.spawn(dropped).copy(holdUsed = false) else dropped
                            }
                            gravityElapsed = 0L
                        }
                        if (updated.isDropping) {
                            dropElapsed += tickMillis
                            if (dropElapsed >= dropDelayForLevel(updated.level)) {
                                val moved = engine.move(updated, 0, 1)
                                updated = if (moved != updated) {
                                    moved
                                } else {
                                    val dropped = engine.hardDrop(updated)
                                    if (dropped.clearingRows.isEmpty() && !dropped.gameOver) engine.spawn(dropped).copy(holdUsed = false) else dropped
                                }
                                dropElapsed = 0L
                                dropDelayMillis = (dropDelayMillis - 10L).coerceAtLeast(dropDelayForLevel(updated.level))
                            }
                        } else {
                            dropElapsed = 0L
                            dropDelayMillis = dropDelayForLevel(updated.level)
                        }
                    }
                }
                // A new piece gets full gravity and drop intervals rather than inheriting time
                // built up by the last one.
                if (updated.activePiece != pieceBefore && updated.activePiece != null) {
                    gravityElapsed = 0L
                    dropElapsed = 0L
                    dropDelayMillis = 150L
                }
                _state.value = updated
            }
        }
    }

    /**
     * The engine decides whether the move fits; these three actions pass the current state
     * straight through.
     */
    fun moveLeft() { _state.value = engine.move(_state.value, -1) }
    fun moveRight() { _state.value = engine.move(_state.value, 1) }
    fun rotate() { _state.value = engine.rotate(_state.value) }
    fun startDropping() {
        val current = _state.value
        if (!current.started || current.paused || current.gameOver) return
        // The piece steps down once at once; after that, the loop's drop timer takes over while
        // isDropping stays set.
        _state.value = engine.move(current, 0, 1).copy(isDropping = true)
    }
    fun stopDropping() { _state.value = _state.value.copy(isDropping = false) }
    fun dropOne() {
        val current = _state.value
        if (!current.started || current.paused || current.gameOver) return
        val moved = engine.move(current, 0, 1)
        // When the piece cannot fall further it is locked, and a new piece is spawned only if no
        // rows are clearing, because the loop spawns after a clear.
        _state.value = if (moved != current) {
            moved
        } else {
            val dropped = engine.hardDrop(current)
            if (dropped.activePiece == null && !dropped.gameOver && dropped.clearingRows.isEmpty()) {
                engine.spawn(dropped).copy(holdUsed = false)
            } else {
                dropped
            }
        }
    }
    fun hardDrop() {
        val dropped = engine.hardDrop(_state.value)
        // The same spawn rule as dropOne applies: no spawn while rows are clearing or after game
        // over.
        _state.value = if (dropped.activePiece == null && !dropped.gameOver && dropped.clearingRows.isEmpty()) engine.spawn(dropped).copy(holdUsed = false) else dropped
    }
    fun hold() {
        val current = _state.value
        val activePiece = current.activePiece ?: return
        if (current.holdUsed) return
        // The held piece comes in if there is one, otherwise the previewed next piece; with
        // neither, nothing changes.
        val swappedInPiece = current.heldPiece ?: current.nextPiece ?: return
        val spawned = engine.spawn(
            current.copy(activePiece = null, heldPiece = activePiece.type, holdUsed = true),
            swappedInPiece,
        )
        // Swapping in the held piece leaves the previewed next piece in place.
        _state.value = spawned.copy(
            heldPiece = activePiece.type,
            holdUsed = true,
            nextPiece = if (current.heldPiece != null) current.nextPiece else spawned.nextPiece,
        )
    }
    /**
     * Starts or ends a held sideways move; a new direction moves once at once, then the game loop
     * repeats it.
     */
    fun setMoveHold(direction: Int) {
        val current = _state.value
        // Repeating the current direction does nothing, so a drag that reports the same direction
        // again does not move twice. Direction 0 stops the hold without moving, and while paused
        // the direction is still recorded but no move is made.
        if (direction == current.holdDirection) return
        val moved = if (direction != 0 && !current.paused) engine.move(current, direction) else current
        _state.value = moved.copy(holdDirection = direction)
    }
    fun accelerateDrop(enabled: Boolean) {
        val current = _state.value
        // Turning fast drop off is always allowed; turning it on needs a running, unpaused game.
        if (enabled && (!current.started || current.paused || current.gameOver)) return
        if (current.isDropping != enabled) _state.value = current.copy(isDropping = enabled)
    }
    /**
     * Leaves challenge mode after its dialog and plays on as an endless run with the same board.
     */
    fun clearChallengeMode() {
        _state.value = _state.value.copy(challengeMode = false, challengeCompleted = false, paused = false)
    }
    /**
     * Ends the run after the challenge dialog and goes back to the run choice; the high score stays.
     */
    fun exitRun() { _state.value = RuneBlocksState(highScore = _state.value.highScore) }
    fun togglePause() { _state.value = engine.togglePause(_state.value) }
    fun pauseForGamesLauncher() {
        val current = _state.value
        // Only a running, unpaused game is paused here, so a pause the player chose is left as it
        // is.
        if (!current.started || current.paused || current.gameOver) return
        // Clearing isDropping and the held move keeps a resumed game from continuing them.
        _state.value = current.copy(paused = true, isDropping = false, holdDirection = 0)
    }
    fun resumeFromGamesLauncher() {
        val current = _state.value
        // A completed challenge stays paused behind its dialog.
        if (!current.started || !current.paused || current.gameOver || current.challengeCompleted) return
        _state.value = current.copy(paused = false)
    }
    /**
     * The restored board is kept; only started is set and challenge mode is turned off.
     */
    fun start() { if (!_state.value.started) _state.value = engine.spawn(_state.value.copy(started = true, challengeMode = false)) }
    fun startChallenge() { _state.value = engine.spawn(RuneBlocksState(started = true, highScore = _state.value.highScore, challengeMode = true)) }
    /**
     * Setting paused stops the loop's gated work while the challenge dialog is shown.
     */
    fun markChallengeComplete() { _state.value = _state.value.copy(paused = true, challengeCompleted = true) }
    fun restart() { _state.value = engine.spawn(RuneBlocksState(started = true, highScore = _state.value.highScore)) }
    /**
     * The stored session is cleared first; the fresh state from restart is then saved again by the
     * collector.
     */
    fun resetSession() { sessionStore.clearRuneBlocks(); restart() }

    /**
     * For example, level 1 gives 700 ms and level 5 gives 480 ms; from level 12 on (95 ms) the
     * floor of 120 ms applies.
     */
    private fun gravityDelay(level: Int): Long = (700L - (level - 1) * 55L).coerceAtLeast(120L)
    /**
     * For example, level 1 gives 150 ms and level 5 gives 110 ms; from level 13 on the floor of 30
     * ms applies.
     */
    private fun dropDelayForLevel(level: Int): Long = (150L - (level - 1) * 10L).coerceAtLeast(30L)

    /**
     * This preferences key stores the best score across runs and sessions.
     */
    private companion object { const val KeyHighScore = "high_score" }
}
