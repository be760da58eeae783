package com.pelvevio.loitsio.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel

// Accessors for the screen's delegated state holders.
private fun readState(state: State<RuneBlocksState>): RuneBlocksState = state.value
private fun readSaveStatus(saveStatus: State<String>): String = saveStatus.value
/**
 * Gives the raw holder value a name that says what it counts.
 */
private var MutableIntState.rewardedLines: Int
    get() = intValue
    set(v) { intValue = v }

private var MutableLongState.sparkTrigger: Long
    get() = longValue
    set(v) { longValue = v }

private var MutableState<Boolean>.showRestartDialog: Boolean
    get() = value
    set(v) { value = v }

@Composable
private fun NewGameButton(
    viewModel: RuneBlocksViewModel,
    showRestartDialog: MutableState<Boolean>,
) {
    // Resets the session first, then closes the restart dialog, all in one click.
    GameTextButton("New Game", remember(viewModel) {
        { viewModel.resetSession(); showRestartDialog.showRestartDialog = false }
    })
}

@Composable
private fun CancelButton(showRestartDialog: MutableState<Boolean>) {
    GameTextButton("Cancel", remember { { showRestartDialog.showRestartDialog = false } })
}

@Composable
private fun ClearedMessage(state: State<RuneBlocksState>) {
    // Reading the value during composition makes this message recompose when the line count
    // changes.
    val s = readState(state)
    Text("You cleared ${s.lines} lines and completed the Temple Trial.")
}

@Composable
private fun NextTrialButton(viewModel: RuneBlocksViewModel) {
    // Keyed on the view model, so the button keeps the same callback across recompositions and
    // gets a new one only when the view model changes.
    GameTextButton("Next Trial", remember(viewModel) { viewModel::startChallenge })
}

@Composable
private fun EndlessButton(viewModel: RuneBlocksViewModel) {
    GameTextButton("Endless", remember(viewModel) { viewModel::clearChallengeMode })
}

private fun readAlpha(alpha: State<Float>): Float = alpha.value
