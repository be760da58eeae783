/*
 * Round-trip tests for the saved sessions of three games. Each test builds a state with most
 * fields set away from their defaults, encodes it and decodes it again. It then checks that the
 * result equals the original, and how a broken save or a refused save comes back.
 */
package com.pelvevio.loitsio.data.games

import com.pelvevio.loitsio.domain.model.RuneBlockKind
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.model.RuneCell
import com.pelvevio.loitsio.domain.model.RunePiece
import com.pelvevio.loitsio.domain.model.RunePieceType
import com.pelvevio.loitsio.domain.model.RunePoint
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerEngine
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPowerUpDrop
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPowerUpKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerReward
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerRewardKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerVector
import com.pelvevio.loitsio.feature.runegrid.RuneGridChallenge
import com.pelvevio.loitsio.feature.runegrid.RuneGridMode
import com.pelvevio.loitsio.feature.runegrid.RuneGridState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class) // org.json is Android's
class GameSessionCodecTest {
    @Test
    fun runeBlocksAndRuneGridRoundTrip() {
        // A 20-row by 10-column board. Only the bottom row is filled, in columns 3 to 9, and each
        // cell takes the block kind at its column's index, so several kinds get encoded.
        val board = List(20) { y -> List(10) { x -> if (y == 19 && x > 2) RuneCell(RuneBlockKind.entries[x]) else null } }
        val blocks = RuneBlocksState(
            started = true, board = board, activePiece = RunePiece(RunePieceType.T, RunePoint(4, 2), 3, RuneBlockKind.BOMB),
            nextPiece = RunePieceType.L, heldPiece = RunePieceType.S, holdUsed = true, score = 300, highScore = 900, lines = 2,
            level = 1, crystalCharge = 50, elapsedMillis = 12_345, paused = true, challengeMode = true, challengeTargetLines = 4,
        )
        // Here the decoded high score is the saved 900, not the 0 passed in.
        assertEquals(blocks, GameSessionCodec.decodeRuneBlocks(GameSessionCodec.encodeRuneBlocks(blocks), highScore = 0))
        // A broken save gives a fresh game that keeps the stored high score.
        assertEquals(RuneBlocksState(highScore = 700), GameSessionCodec.decodeRuneBlocks("{", highScore = 700))

        val grid = RuneGridState(
            started = true, firstFactor = 3, secondFactor = 4, mode = RuneGridMode.Challenge, challenge = RuneGridChallenge(2, 6),
            challengeChecked = true, discoveredPairs = setOf("3×4", "4×3"), moves = 5, sprintHearts = 2, feedback = "PAIR FOUND!",
        )
        assertEquals(grid, GameSessionCodec.decodeRuneGrid(GameSessionCodec.encodeRuneGrid(grid)))
    }

    @Test
    fun runeBreakerRoundTripsAndRefusesBadPayloads() {
        val engine = RuneBreakerEngine()
        // A game advanced by one update and then given a power-up drop and a pending reward, so
        // both lists are encoded.
        val state = engine.update(engine.start(engine.newGame(highScore = 40)), 0.3, 50).copy(
            powerUps = listOf(RuneBreakerPowerUpDrop(3, RuneBreakerPowerUpKind.SLOW_TIME, RuneBreakerVector(200.0, 900.0))),
            pendingRewards = listOf(RuneBreakerReward(1, RuneBreakerRewardKind.GEM_BRICKS, gems = 1)),
            nextRewardId = 2,
        )
        assertEquals(state, RuneBreakerSessionCodec.decode(RuneBreakerSessionCodec.encode(state)))
        // A save whose score, 50, is above its high score, 40, is refused, and decode returns
        // null.
        assertNull(RuneBreakerSessionCodec.decode(RuneBreakerSessionCodec.encode(state.copy(score = 50, highScore = 40))))
    }
}
