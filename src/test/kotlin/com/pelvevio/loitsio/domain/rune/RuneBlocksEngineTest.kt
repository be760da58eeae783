/*
 * Tests RuneBlocksEngine's movement, rotation, line clearing and spawning on a board of 20 rows
 * and 10 columns of nullable cells. Each engine call takes a state and returns the next one, and
 * the same object comes back when a move is blocked. hardDrop locks the piece and marks full rows
 * in clearingRows; a separate clearRows call empties those rows and scores them.
 */
package com.pelvevio.loitsio.domain.rune

import com.pelvevio.loitsio.domain.model.RuneBlockKind
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.model.RuneCell
import com.pelvevio.loitsio.domain.model.RunePiece
import com.pelvevio.loitsio.domain.model.RunePieceType
import com.pelvevio.loitsio.domain.model.RunePoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// kotlin.random.Random probes android.os.Build on first use; outside the sandbox that breaks
// every Robolectric test after it in the same JVM.
@RunWith(RobolectricTestRunner::class)
class RuneBlocksEngineTest {
    private val engine = RuneBlocksEngine()
    private val block = RuneCell(RuneBlockKind.BLOCK_6)

    /**
     * Builds a started state with one active piece at the given origin, on an empty board unless
     * another board is given.
     */
    private fun withPiece(type: RunePieceType, x: Int, y: Int, board: List<List<RuneCell?>> = RuneBlocksState().board) =
        RuneBlocksState(started = true, board = board, activePiece = RunePiece(type, RunePoint(x, y)))

    @Test
    fun movesAndRotationsStopAtWallsAndBlocks() {
        val state = withPiece(RunePieceType.I, x = 1, y = 5)
        assertSame(state, engine.move(state, -1)) // the I's left cell is already in column 0
        assertEquals(RunePoint(2, 5), engine.move(state, 1).activePiece!!.origin)
        val turned = engine.rotate(state).activePiece!!
        assertEquals(listOf(RunePoint(1, 4), RunePoint(1, 5), RunePoint(1, 6), RunePoint(1, 7)), turned.positions())
        val floorBelow = withPiece(RunePieceType.O, x = 4, y = 18)
        // An O at row 18 already rests on the bottom row, 19, so moving down is refused.
        assertSame(floorBelow, engine.move(floorBelow, 0, 1))
    }

    @Test
    fun fullRowClearsWithScoreLinesAndCombo() {
        val board = List(20) { y -> List(10) { x -> if (y == 19 && x !in 3..6) block else null } }
        val locked = engine.hardDrop(withPiece(RunePieceType.I, x = 4, y = 0, board = board))
        assertEquals(setOf(19), locked.clearingRows)
        val cleared = engine.clearRows(locked)
        assertTrue(cleared.board[19].all { it == null })
        assertEquals(1, cleared.lines)
        assertEquals(100, cleared.score)
        assertEquals(25, cleared.crystalCharge)
        // Clearing one line scores 100, adds 25 crystal charge and starts a combo of 1.
        assertEquals(1, cleared.combo)
        // A lock that clears nothing ends the combo but keeps the best.
        val next = engine.hardDrop(cleared.copy(activePiece = RunePiece(RunePieceType.O, RunePoint(0, 0))))
        assertEquals(0, next.combo)
        assertEquals(1, next.bestCombo)
    }

    @Test
    fun blockedSpawnEndsTheGame() {
        val board = List(20) { y -> List(10) { if (y < 2) block else null } }
        val over = engine.spawn(RuneBlocksState(started = true, board = board), RunePieceType.O)
        assertTrue(over.gameOver)
        // The top two rows are filled, so the O cannot enter and the game ends with no active
        // piece.
        assertEquals(null, over.activePiece)
    }
}
