package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.sensor.RuneBreakerSensorController
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

/**
 * Start screen shown before a run; onStart is called only from the start button.
 */
@Composable
internal fun RuneBreakerStartScreen(sensorAvailable: Boolean, onStart: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFF02040B),
                        Color(0xFF151029),
                        Color(0xFF05040A),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title breaks onto two lines; lineHeight 42.sp over a 32.sp font leaves about
            // 10.sp between them.
            Text(
                text = "RUNE\nBREAKER",
                color = Color(0xFFFFD36A),
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily(Font(R.font.press_start_2p_regular)),
                textAlign = TextAlign.Center,
                lineHeight = 42.sp,
            )
            RuneBreakerTextPanel {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "TEMPLE RUN",
                        color = Color(0xFF63D9FF),
                        fontWeight = FontWeight.Bold,
                    )
                    // Drag control is offered in both cases, so a missing tilt sensor changes only
                    // this hint, not whether the game can be played.
                    Text(
                        text = if (sensorAvailable) {
                            "Tilt the phone to move. Drag is also available."
                        } else {
                            "Tilt sensor unavailable. Drag the paddle to play."
                        },
                        color = Color.LightGray,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "3 LIVES • NO TIME LIMIT",
                        color = Color(0xFFFFD36A),
                        fontSize = 11.sp,
                    )
                }
            }
            GameTextButton(text = "START TEMPLE RUN", onClick = onStart)
        }
    }
}

// Status overlay whose recalibrate action is bound to the tilt sensor controller.
@Composable
internal fun RuneBreakerScreenOverlayFirst(
    sensorController: RuneBreakerSensorController,
    viewModel: RuneBreakerViewModel,
    stateDelegate: State<RuneBreakerState>,
) {
    // Reading value here subscribes this composable to the state, so each new RuneBreakerState
    // recomposes it and passes the fresh snapshot to the overlay.
    val state = stateDelegate.value
    // Keying remember on sensorController keeps the same lambda across recompositions and builds a
    // new one only when a different controller is passed, so the overlay always recalibrates the
    // current controller.
    val recalibrate = remember(sensorController) { { sensorController.recalibrate() } }
    RuneBreakerStatusOverlay(state = state, recalibrate = recalibrate, viewModel = viewModel)
}

@Composable
private fun RuneBreakerScreenOverlaySecond(
    sensorController: RuneBreakerSensorController,
    viewModel: RuneBreakerViewModel,
    stateDelegate: State<RuneBreakerState>,
) {
    val state = stateDelegate.value
    // Same keying as the first overlay: one recalibrate lambda per controller instance.
    val recalibrate = remember(sensorController) { { sensorController.recalibrate() } }
    RuneBreakerStatusOverlay(state = state, recalibrate = recalibrate, viewModel = viewModel)
}
