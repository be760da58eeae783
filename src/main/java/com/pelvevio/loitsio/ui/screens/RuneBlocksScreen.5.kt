/*
 * Draws the rune blocks game's secondary controls from one RuneBlocksState snapshot, turning its
 * started, gameOver, holdUsed and paused flags into button labels, enabled states and visibility;
 * taps go to the view model or to the caller's restart callback.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel

// Hold and Pause/Resume buttons in a row; a New Game button appears
// below them while the game is paused or over.
@Composable
private fun RuneBlocksSecondaryControls(
    state: RuneBlocksState,
    viewModel: RuneBlocksViewModel,
    onRestart: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hold stays disabled once holdUsed is set; the view model alone decides when that
            // flag clears.
            GameTextButton(
                text = "Hold",
                enabled = state.started && !state.gameOver && !state.holdUsed,
                onClick = viewModel::hold,
                modifier = Modifier.height(64.dp),
            )
            // One button toggles both ways: paused=true shows Resume, and either tap calls
            // togglePause.
            GameTextButton(
                text = if (state.paused) "Resume" else "Pause",
                enabled = state.started && !state.gameOver,
                onClick = viewModel::togglePause,
                modifier = Modifier.height(64.dp),
            )
        }
        // A running game hides New Game, so the player must pause before restarting.
        if (state.paused || state.gameOver) {
            Spacer(Modifier.height(12.dp))
            // The button fills 80 percent of the column width.
            GameTextButton(
                text = "New Game",
                onClick = onRestart,
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .height(64.dp),
            )
        }
    }
}
