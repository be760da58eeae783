package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

@Composable
internal fun RuneBreakerControls(
    state: RuneBreakerState,
    sensitivity: Double,
    inverted: Boolean,
    onPause: () -> Unit,
    onSurge: () -> Unit,
    onRecalibrate: () -> Unit,
    onSensitivityChange: (Double) -> Unit,
    onInvert: () -> Unit,
    onNewGame: () -> Unit,
) {
    // The sensitivity button cycles LOW -> MED -> HIGH -> LOW.
    val nextSensitivity = when {
        // The cutoffs sit between the preset values 0.70, 1.0 and 1.35, so a value off the presets
        // still maps to a level. For example, 1.1 reads as MED and steps to 1.35.
        sensitivity < 0.85 -> 1.0
        sensitivity < 1.20 -> 1.35
        else -> 0.70
    }
    // Uses the same cutoffs as nextSensitivity. Change both together, or the label and the next
    // step will disagree.
    val sensitivityName = when {
        sensitivity < 0.85 -> "LOW"
        sensitivity < 1.20 -> "MED"
        else -> "HIGH"
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // PAUSE and RESUME share one toggle, which is disabled before launch and after the level
        // ends.
        GameTextButton(
            text = if (state.status == RuneBreakerStatus.PAUSED) "RESUME" else "PAUSE",
            onClick = onPause,
            enabled = state.status == RuneBreakerStatus.PLAYING || state.status == RuneBreakerStatus.PAUSED,
        )
        // A surge needs a full charge of at least 100. It stays enabled in READY and PAUSED, not
        // only in PLAYING.
        GameTextButton("CRYSTAL SURGE", onSurge, enabled = state.crystalCharge >= 100 && state.status != RuneBreakerStatus.GAME_OVER && state.status != RuneBreakerStatus.LEVEL_CLEARED)
        GameTextButton("CALIBRATE", onRecalibrate)
        GameTextButton("SENS $sensitivityName", { onSensitivityChange(nextSensitivity) })
        GameTextButton(if (inverted) "INVERT ON" else "INVERT OFF", onInvert)
        GameTextButton("NEW", onNewGame)
    }
}

@Composable
internal fun RuneBreakerStatusOverlay(
    state: RuneBreakerState,
    recalibrate: () -> Unit,
    viewModel: RuneBreakerViewModel,
) {
    when (state.status) {
        RuneBreakerStatus.READY -> RuneBreakerTextPanel {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("BALL READY", color = Color(0xFFFFD36A), fontWeight = FontWeight.Bold)
                // Recalibration runs before every launch.
                GameTextButton("LAUNCH", { recalibrate(); viewModel.launchBall() })
            }
        }
        RuneBreakerStatus.PAUSED -> RuneBreakerTextPanel {
            pausedOverlayContent(viewModel)
        }
        RuneBreakerStatus.LEVEL_CLEARED -> RuneBreakerOrnatePanel(
            accent = Color(0xFF8DFF8A),
        ) { clearedOverlayContent(recalibrate, viewModel) }
        RuneBreakerStatus.GAME_OVER -> RuneBreakerOrnatePanel(
            accent = Color(0xFFFF6B6B),
        ) { gameOverOverlayContent(state) }
        // No overlay is drawn during play.
        RuneBreakerStatus.PLAYING -> Unit
    }
}
