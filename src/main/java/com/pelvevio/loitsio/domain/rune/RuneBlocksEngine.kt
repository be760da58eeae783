/*
 * A falling-block game engine where each action takes an immutable RuneBlocksState and returns a
 * new one, leaving the state unchanged when the action cannot apply. spawn places the queued or a
 * random piece near the top, and move and rotate change it only where canPlace allows. hardDrop
 * lowers the piece until it stops, then lock writes it into the 10-by-20 board, thaws frozen
 * cells, applies a bomb blast and records full rows in clearingRows. clearRows must then be called
 * to remove those rows and award score, lines, level, charge and combo.
 */
package com.pelvevio.loitsio.domain.rune

import com.pelvevio.loitsio.domain.model.RuneBlockKind
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.model.RuneCell
import com.pelvevio.loitsio.domain.model.RunePiece
import com.pelvevio.loitsio.domain.model.RunePieceType
import com.pelvevio.loitsio.domain.model.RunePoint
import kotlin.random.Random

/**
 * Taking the Random as a parameter lets a seeded instance repeat the same sequence of pieces and
 * specials.
 */
class RuneBlocksEngine(private val random: Random = Random.Default) {
    fun advanceTime(
        state: RuneBlocksState,
        elapsedMillis: Long,
    ): RuneBlocksState =
        if (!state.started || state.paused || state.gameOver) {
            state
        } else {
            // Negative elapsed values are clamped to zero, so game time never runs backwards.
            state.copy(elapsedMillis = state.elapsedMillis + elapsedMillis.coerceAtLeast(0L))
        }

    fun togglePause(state: RuneBlocksState): RuneBlocksState = if (state.gameOver) state else state.copy(paused = !state.paused)

    fun spawn(
        state: RuneBlocksState,
        type: RunePieceType = state.nextPiece ?: randomType(),
    ): RuneBlocksState {
        // An origin row of -1 lets cells start above the board, which canPlace accepts; if any
        // cell overlaps a filled one, the game ends instead.
        val piece = RunePiece(type = type, origin = RunePoint(x = 4, y = -1), special = specialFor(type = type))
        return if (canPlace(state.board, piece)) {
            state.copy(activePiece = piece, nextPiece = randomType())
        } else {
            state.copy(gameOver = true, activePiece = null)
        }
    }

    fun move(
        state: RuneBlocksState,
        dx: Int,
        dy: Int = 0,
    ): RuneBlocksState {
        val piece = state.activePiece ?: return state
        val moved = piece.copy(origin = RunePoint(x = piece.origin.x + dx, y = piece.origin.y + dy))
        // A blocked move returns the very same state, which is how hardDrop detects that it has
        // landed.
        return if (canPlace(state.board, moved)) state.copy(activePiece = moved) else state
    }

    fun rotate(state: RuneBlocksState): RuneBlocksState {
        val piece = state.activePiece ?: return state
        val rotated = piece.rotated()
        return if (canPlace(state.board, rotated)) state.copy(activePiece = rotated) else state
    }

    fun hardDrop(state: RuneBlocksState): RuneBlocksState {
        var dropped = state
        while (true) {
            val next = move(dropped, 0, 1)
            // With no active piece, move returns its input at once, so the loop ends and lock
            // returns the state untouched.
            if (next == dropped) break
            dropped = next
        }
        return lock(dropped)
    }

    private fun lock(state: RuneBlocksState): RuneBlocksState {
        val piece = state.activePiece ?: return state
        val mutable = state.board.map { it.toMutableList() }.toMutableList()
        val positions = piece.positions()
        positions.forEach { point ->
            if (point.y in 0 until 20 && point.x in 0 until 10) {
                // A special kind replaces the piece type's own kind for every cell of the piece.
                mutable[point.y][point.x] = RuneCell(kind = piece.special ?: piece.type.kind)
            }
        }
        // Full rows are found before the bomb blast below.
        val fullRows = mutable.indices.filter { y -> mutable[y].all { it != null } }.toSet()
        // Full rows holding frozen cells are not cleared this turn; their frozen cells thaw into plain blocks
        val frozenRowsCandidates = fullRows.filter { r -> mutable[r].any { it?.frozen == true } }.toSet()
        frozenRowsCandidates.forEach { r ->
            mutable[r] = mutable[r].map { if (it?.frozen == true) RuneCell(RuneBlockKind.BLOCK_6) else it }.toMutableList()
        }
        if (piece.special == RuneBlockKind.BOMB) {
            positions.forEach { point ->
                for (y in point.y - 1..point.y + 1) {
                    for (x in point.x - 1..point.x + 1) {
                        if (y in 0 until 20 && x in 0 until 10) mutable[y][x] = null
                    }
                }
            }
        }
        // The combo resets only when nothing is left to clear; otherwise clearRows raises it.
        val clearable = fullRows - frozenRowsCandidates
        return if (clearable.isNotEmpty()) {
            state.copy(board = mutable.map { it.toList() }, activePiece = null, holdUsed = false, clearingRows = clearable)
        } else {
            state.copy(board = mutable.map { it.toList() }, activePiece = null, holdUsed = false, combo = 0)
        }
    }

    fun clearRows(state: RuneBlocksState): RuneBlocksState {
        if (state.clearingRows.isEmpty()) return state
        val mutable = state.board.map { it.toMutableList() }.toMutableList()
        val kept = mutable.filterIndexed { index, _ -> index !in state.clearingRows }
        val cleared = 20 - kept.size
        // Surviving rows keep their order and empty rows pad the top; clearing rows 18 and 19 adds
        // two blank rows above row 0.
        val board = List(cleared) { MutableList<RuneCell?>(10) { null } } + kept
        // Each cleared row adds 25 charge, capped at 100, so 80 plus two rows gives 100.
        val charge = (state.crystalCharge + cleared * 25).coerceAtMost(100)

        // +50 per wildcard cell in the cleared rows
        val wildcardBonus = state.clearingRows.sumOf { row -> state.board[row].count { it?.kind == RuneBlockKind.WILDCARD } } * 50
        val baseScore = when (cleared) {
            1 -> 100
            2 -> 300
            3 -> 500
            4 -> 800
            else -> 0
        }
        val awardScore = baseScore + wildcardBonus
        // For example, two rows with one wildcard award 300 + 50 = 350; the level is total lines /
        // 10 + 1 and never drops, so 9 + 2 lines gives level 2.
        return state.copy(
            board = board,
            score = state.score + awardScore,
            highScore = maxOf(state.highScore, state.score + awardScore),
            lines = state.lines + cleared,
            level = (((state.lines + cleared) / 10) + 1).coerceAtLeast(state.level),
            crystalCharge = charge,
            clearingRows = emptySet(),
            combo = state.combo + 1,
            bestCombo = maxOf(state.bestCombo, state.combo + 1),
        )
    }

    /**
     * The y < 0 check comes before the board lookup, so cells above the top are allowed without
     * indexing a negative row.
     */
    private fun canPlace(
        board: List<List<RuneCell?>>,
        piece: RunePiece,
    ): Boolean =
        piece.positions().all { point ->
            point.x in 0 until 10 &&
                point.y <= 19 &&
                (point.y < 0 || board[point.y][point.x] == null)
        }

    private fun randomType(): RunePieceType = RunePieceType.entries.random(random)

    private fun specialFor(type: RunePieceType): RuneBlockKind? {
        // 4% bomb, 3% wildcard, 3% frozen
        val r = random.nextInt(100)
        // The draw r is 0..99, so a piece gets at most one special, and 90 of 100 values give
        // none.
        return when (r) {
            in 0..3 -> RuneBlockKind.BOMB
            in 4..6 -> RuneBlockKind.WILDCARD
            in 7..9 -> RuneBlockKind.FROZEN
            else -> null
        }
    }
}
