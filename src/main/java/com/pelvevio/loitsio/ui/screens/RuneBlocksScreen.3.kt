/*
 * Draws the rune-block game screen in Compose from a RuneBlocksState. A HUD composable shows
 * score, level, lines, challenge progress and the next and held pieces. A play-field composable
 * fits a board of square cells into its constraints and paints on a Canvas, in order, the grid,
 * the locked cells from the separate occupied grid, the active piece and the landing outline. Text
 * overlays and buttons sit in the same Box after the Canvas, so they draw on top. Both composables
 * only read state; user actions go back through the view model's resume and newGame.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.model.RuneCell
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel

// Heads-up display: title, timer, score, lines, challenge progress and the next and held pieces.
@Composable
private fun RuneBlocksHUD(
    state: RuneBlocksState,
    modifier: Modifier,
    isLandscape: Boolean
) {
    // In landscape the HUD lines spread evenly over the available height; in portrait they stack
    // from the top with extra vertical padding on the title row.
    Column(
        modifier = modifier,
        verticalArrangement = if (isLandscape) Arrangement.SpaceEvenly else Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = if (isLandscape) 0.dp else 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("RUNE BLOCKS", color = Color(0xFFFFD36A), fontSize = if (isLandscape) 16.sp else 18.sp)
            Text(formatTime(state.elapsedMillis), color = Color(0xFF63D9FF), fontSize = if (isLandscape) 14.sp else 16.sp)
        }
        Text(
            "SCORE ${state.score}   BEST ${state.highScore}   LEVEL ${state.level}",
            color = Color.White,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // XP is worked out here rather than read from state, at ten per cleared line: 7 lines
        // shows XP +70.
        Text(
            "LINES ${state.lines}   CRYSTAL ${state.crystalCharge}%   XP +${state.lines * 10}",
            color = Color.White,
            fontSize = 11.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // The trial line appears only in challenge mode, and its count is not clamped, so clearing
        // past the target shows, for example, 12/10.
        if (state.challengeMode) {
            Text(
                "TRIAL: CLEAR ${state.challengeTargetLines} LINES (${state.lines}/${state.challengeTargetLines})",
                color = Color(0xFFFFD36A),
                fontSize = 10.sp
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            PiecePreview("NEXT", state.nextPiece, Color(0xFF63D9FF))
            PiecePreview("HOLD", state.heldPiece, Color(0xFFFFD36A))
        }
    }
}

@Composable
private fun RuneBlocksPlayField(
    state: RuneBlocksState,
    viewModel: RuneBlocksViewModel,
    occupied: List<List<RuneCell?>>,
    sparkTrigger: Long,
    modifier: Modifier
) {
    BoxWithConstraints(modifier = modifier) {
        // The cell size is the smaller of the per-column width and the per-row height, so the
        // whole board fits with square cells. With 10 columns and 20 rows in a 300×500 dp area,
        // that is min(30, 25) = 25 dp, giving a 250×500 board.
        val cellSize = minOf(maxWidth / RuneBlocksState.COLS, maxHeight / RuneBlocksState.ROWS)
        val boardWidth = cellSize * RuneBlocksState.COLS
        val boardHeight = cellSize * RuneBlocksState.ROWS
        // The board is centred, and any leftover space on the looser axis stays empty around it.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .width(boardWidth)
                .height(boardHeight)
                .background(Color(0xFF05060C))
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The cell size is recomputed in pixels from the canvas width. Because the box is
                // exactly COLS by ROWS cells, the same pitch holds vertically.
                val cell = size.width / RuneBlocksState.COLS
                // The loops start at 1 and stop before COLS and ROWS, so only interior grid lines
                // are drawn and the board edges get none.
                for (x in 1 until RuneBlocksState.COLS) {
                    drawLine(
                        Color(0xFF10142C),
                        Offset(x * cell, 0f),
                        Offset(x * cell, size.height),
                        strokeWidth = 1f
                    )
                }
                for (y in 1 until RuneBlocksState.ROWS) {
                    drawLine(
                        Color(0xFF10142C),
                        Offset(0f, y * cell),
                        Offset(size.width, y * cell),
                        strokeWidth = 1f
                    )
                }
                // The occupied grid is read as rows of columns, and a null entry is an empty cell.
                // Each block is inset by 1 px on every side, leaving a 2 px gap, with corners
                // rounded at 16% of the cell.
                occupied.forEachIndexed { row, rowCells ->
                    rowCells.forEachIndexed { col, value ->
                        if (value != null) {
                            drawRoundRect(
                                value.color(),
                                topLeft = Offset(col * cell + 1f, row * cell + 1f),
                                size = Size(cell - 2f, cell - 2f),
                                cornerRadius = androidx.compose.ui.geometry.CornerRadius(cell * 0.16f, cell * 0.16f)
                            )
                        }
                    }
                }
                // Active-piece cells are offsets from the piece's x and y position. Cells with a
                // negative row are still above the board and are skipped, so a piece that is just
                // spawning does not draw outside the field.
                state.activePiece.cells.forEach { (offsetX, offsetY) ->
                    val x = state.activePiece.x + offsetX
                    val y = state.activePiece.y + offsetY
                    if (y >= 0) {
                        drawRoundRect(
                            state.activePiece.type.color(),
                            topLeft = Offset(x * cell + 1f, y * cell + 1f),
                            size = Size(cell - 2f, cell - 2f),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(cell * 0.16f, cell * 0.16f)
                        )
                    }
                }
                // The landing preview is recomputed on every draw and drawn only as a faint 2 px
                // outline. It comes after the active piece, so it stays visible where the two
                // overlap.
                val preview = state.previewPiece()
                preview.cells.forEach { (offsetX, offsetY) ->
                    val y = preview.y + offsetY
                    if (y >= 0) {
                        drawRect(
                            Color.White.copy(alpha = 0.12f),
                            topLeft = Offset((preview.x + offsetX) * cell + 1f, y * cell + 1f),
                            size = Size(cell - 2f, cell - 2f),
                            style = Stroke(width = 2f)
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                sparkTrigger
                // The special-rune message takes the rune type's colour, falling back to pale
                // yellow when no type is set.
                state.specialRuneMessage?.let { message ->
                    Text(
                        message,
                        color = state.specialRuneType?.color() ?: Color(0xFFFFF0A8),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center
                    )
                }
                // The combo label needs both a positive combo count and a positive particle
                // intensity, so it disappears once the intensity reaches zero even if the count
                // remains.
                if (state.comboCount > 0 && state.particleIntensity > 0f) {
                    Text(
                        "${state.comboCount}x COMBO",
                        color = Color(0xFFB9E7FF),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
                if (state.paused) {
                    Text("SPELL PAUSED", color = Color(0xFFFFD36A), fontSize = 22.sp, textAlign = TextAlign.Center)
                }
                // The paused and game-over banners are checked separately, so both show if the
                // state has both flags set.
                if (state.isGameOver) {
                    Text("TOWER SEALED", color = Color(0xFFFF7A7A), fontSize = 24.sp, textAlign = TextAlign.Center)
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Resume is offered only while paused and not over, so a finished game can only be
                // restarted.
                if (state.paused && !state.isGameOver) {
                    androidx.compose.material3.Button(onClick = viewModel::resume) {
                        Text("RESUME QUEST")
                    }
                }
                // The restart button is always present; only its label changes after game over,
                // and both labels call newGame.
                androidx.compose.material3.Button(onClick = viewModel::newGame) {
                    Text(if (state.isGameOver) "REBIND RUNES" else "RESTART RUNE BLOCKS")
                }
            }
        }
    }
}
