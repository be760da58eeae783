package com.pelvevio.loitsio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerTiltSettings
import com.pelvevio.loitsio.sensor.RuneBreakerSensorController
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

private fun readState(state: State<RuneBreakerState>): RuneBreakerState = state.value

private fun readTiltSettings(tiltSettings: State<RuneBreakerTiltSettings>): RuneBreakerTiltSettings =
    tiltSettings.value

private fun readSaveStatus(saveStatus: State<String>): String = saveStatus.value

private fun readShowNewGameDialog(showNewGameDialog: MutableState<Boolean>): Boolean =
    showNewGameDialog.value

private fun writeShowNewGameDialog(showNewGameDialog: MutableState<Boolean>, value: Boolean) {
    showNewGameDialog.value = value
}

// Keeps the tilt sensor running only while the game is being played.
private fun DisposableEffectScope.sensorEffect(
    sensorController: RuneBreakerSensorController,
    state: State<RuneBreakerState>
): DisposableEffectResult {
    // The status is read once per effect run, so a change starts or stops the sensor only when the
    // effect is restarted.
    if (readState(state).status == RuneBreakerStatus.PLAYING) {
        sensorController.start()
    } else {
        sensorController.stop()
    }

    // Stopping on dispose keeps the sensor from running after this leaves composition, and stops
    // it before any restarted run decides again.
    return onDispose {
        sensorController.stop()
    }
}

@Composable
internal fun NewGameButton(viewModel: RuneBreakerViewModel, showNewGameDialog: MutableState<Boolean>) {
    // Rebuilt only when viewModel changes, so recompositions reuse one click handler, and the
    // dialog state it closes is the one captured then.
    val onClick = remember(viewModel) {
            {
                viewModel.newGame()
                writeShowNewGameDialog(showNewGameDialog, false)
            }
        }

    GameTextButton(
        "New Game",
        onClick
    )
}

@Composable
private fun CancelButton(showNewGameDialog: MutableState<Boolean>) {
    val onClick = remember {
            {
                writeShowNewGameDialog(showNewGameDialog, false)
            }
        }

    GameTextButton(
        "Cancel",
        onClick
    )
}
