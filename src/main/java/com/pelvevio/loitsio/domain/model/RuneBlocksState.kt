package com.pelvevio.loitsio.domain.model

/**
 * Defaults describe an unstarted game: level 1, counters zero. The board is read row first,
 * board[row][col], and a null cell is empty. A challenge targets four lines.
 */
data class RuneBlocksState(
    val started: Boolean = false,
    // Empty board: 20 rows of 10 cells
    val board: List<List<RuneCell?>> = List(20) { List(10) { null } },
    val activePiece: RunePiece? = null,
    val nextPiece: RunePieceType? = null,
    val heldPiece: RunePieceType? = null,
    val holdUsed: Boolean = false,
    val score: Int = 0,
    val highScore: Int = 0,
    val lines: Int = 0,
    val level: Int = 1,
    val crystalCharge: Int = 0,
    val elapsedMillis: Long = 0L,
    val paused: Boolean = false,
    val gameOver: Boolean = false,
    val isDropping: Boolean = false,
    val clearingRows: Set<Int> = emptySet(),
    // Locks in a row that cleared lines, and the best such run
    val combo: Int = 0,
    val bestCombo: Int = 0,
    // Warden hearts for the HUD; no rule sets them yet, so the card stays hidden at 0
    val warden: Int = 0,
    // Held horizontal move: -1 left, 1 right, 0 none
    val holdDirection: Int = 0,
    // Challenge Mode
    val challengeMode: Boolean = false,
    val challengeTargetLines: Int = 4,
    val challengeCompleted: Boolean = false
)
