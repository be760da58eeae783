/*
 * Draws the Rune Grid game from a RuneGridState that the view model publishes, and sends every
 * input back to the view model rather than changing state here. Before the game starts, only a
 * splash and a START button show. After that, a scrolling column stacks the mode line, the product
 * line, optional feedback, the board, the button panel and the save status. Board touches pass
 * through updateRuneGridSelection, which turns a position into column and row counts for
 * setFactors, and the lit rectangle is then redrawn from state.columns and state.rows.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.feature.runegrid.RuneGridMode
import com.pelvevio.loitsio.feature.runegrid.RuneGridState
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

/**
 * Cells per side; both the drawn board and the touch mapping divide by it, so changing it resizes
 * the board and its hit areas together.
 */
private const val GRID_SIZE = 10

/**
 * Rune Grid: a 10 × 10 board where the lit rectangle shows columns × rows. Tapping or dragging
 * picks the corner cell; the panel below adjusts the factors and runs the explore, challenge and
 * sprint modes.
 */
@Composable
fun RuneGridScreen(viewModel: RuneGridViewModel) {
    // Collected as Compose state, so each new RuneGridState or save status recomposes this screen.
    val state by viewModel.state.collectAsState()
    val saveStatus by viewModel.saveStatus.collectAsState()
    // Returning early skips the board entirely until start sets state.started.
    if (!state.started) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(painterResource(R.drawable.runegrid_splash), "Rune Grid", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
            GameTextButton(text = "START", onClick = viewModel::start)
        }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(modeLine(state), color = Color(0xFFFFD36A), fontSize = 14.sp)
        Text("${state.columns} × ${state.rows} = ${state.result}", color = Color.White, fontSize = 20.sp)
        state.feedback?.let { Text(it, color = Color(0xFF63D9FF), fontSize = 12.sp) }
        RuneGridBoard(state, viewModel)
        RuneGridPanel(state, viewModel)
        // Only the exact text SAVED shows in green; any other status shows in amber.
        Text(saveStatus, color = if (saveStatus == "SAVED") Color(0xFF8DFF8A) else Color(0xFFFFD36A), fontSize = 9.sp)
    }
}

/**
 * Builds the header text for each mode; in Challenge it reads, for example, FIND 12: 2/6 PAIRS.
 */
private fun modeLine(state: RuneGridState): String = when (state.mode) {
    RuneGridMode.Explore -> "EXPLORE"
    RuneGridMode.Challenge -> "FIND ${state.challenge?.result}: ${state.discoveredPairs.size}/${state.validPairCount} PAIRS"
    // Hearts are clamped at zero because String.repeat throws on a negative count; three hearts
    // render as ♥♥♥, and zero leaves an empty gap.
    RuneGridMode.Sprint -> if (state.sprintGameOver) {
        "SPRINT OVER • SCORE ${state.sprintScore}"
    } else {
        "TARGET ${state.sprintTarget} • ${"♥".repeat(state.sprintHearts.coerceAtLeast(0))} • SCORE ${state.sprintScore}"
    }
}

@Composable
private fun RuneGridBoard(state: RuneGridState, viewModel: RuneGridViewModel) {
    // Loaded once per board and shared by all hundred cells.
    val active = painterResource(R.drawable.runegrid_block_active)
    val inactive = painterResource(R.drawable.runegrid_block_inactive)
    // Both gesture modifiers are keyed on the view model, so their handlers restart only if it
    // changes; remember keeps the same handler objects across recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .semantics { contentDescription = "Rune Grid board" }
            .pointerInput(viewModel, remember(viewModel) { RuneGridTapHandler(viewModel) })
            .pointerInput(viewModel, remember(viewModel) { RuneGridDragHandler(viewModel) }),
    ) {
        // Rows run top to bottom and columns left to right, so the lit area is anchored at the
        // top-left cell: 3 columns by 2 rows lights rows 0 and 1, columns 0 to 2, six cells in
        // all.
        repeat(GRID_SIZE) { row ->
            Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                repeat(GRID_SIZE) { column ->
                    val lit = column < state.columns && row < state.rows
                    // Each cell has no content description because the board's own semantics label
                    // it as a whole; FillBounds stretches each image to fill its weighted cell.
                    Image(if (lit) active else inactive, null, Modifier.weight(1f).fillMaxHeight().padding(1.dp), contentScale = ContentScale.FillBounds)
                }
            }
        }
    }
}

@Composable
private fun RuneGridPanel(state: RuneGridState, viewModel: RuneGridViewModel) {
    // The buttons below call the column and row adjusters with a step of −1 or +1.
    val adjustFirst = PanelAAdjustFirst(viewModel)
    val adjustSecond = PanelAAdjustSecond(viewModel)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        GameTextButton("COLS −", { adjustFirst(-1) })
        GameTextButton("COLS +", { adjustFirst(1) })
        GameTextButton("ROWS −", { adjustSecond(-1) })
        GameTextButton("ROWS +", { adjustSecond(1) })
        GameTextButton("SWAP", PanelASwap(viewModel))
        GameTextButton("CLEAR", PanelAClear(viewModel))
        GameTextButton("EXPLORE", PanelAExplore(viewModel))
        GameTextButton("RANDOM", PanelARandomExplore(viewModel))
        GameTextButton("CHALLENGE", PanelAStartChallenge(viewModel))
        GameTextButton("SPRINT", PanelAStartSprint(viewModel))
        // The last button depends on the mode: Challenge shows NEXT once solved and CHECK before
        // that, Sprint shows CHECK (disabled after game over), and Explore adds nothing.
        when (state.mode) {
            RuneGridMode.Challenge -> if (state.challengeSolved) {
                GameTextButton("NEXT", PanelANextChallenge(viewModel))
            } else {
                GameTextButton("CHECK", PanelACheckChallenge(viewModel))
            }
            RuneGridMode.Sprint -> GameTextButton("CHECK", PanelACheckSprint(viewModel), enabled = !state.sprintGameOver)
            RuneGridMode.Explore -> Unit
        }
    }
}

/**
 * Maps a touch at (x, y) in a width × height board onto the cell under it and makes that cell the
 * rectangle's far corner.
 */
internal fun updateRuneGridSelection(x: Float, y: Float, width: Int, height: Int, viewModel: RuneGridViewModel) {
    // Scales the touch to the range 0 to 10 and truncates it: on a 500-pixel-wide board, x = 260
    // gives 5.2, so column 5; coerceIn keeps drags past either edge on the first or last cell.
    val column = (x / width * GRID_SIZE).toInt().coerceIn(0, GRID_SIZE - 1)
    val row = (y / height * GRID_SIZE).toInt().coerceIn(0, GRID_SIZE - 1)
    // Indices are zero-based but factors are counts, hence the + 1: touching cell 5 sets 6
    // columns, and any touch selects at least 1 × 1.
    viewModel.setFactors(columns = column + 1, rows = row + 1)
}
