package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState

// HUD that lays out the score, level, lives, timer, control mode and crystal readouts
// for the rune breaker.
@Composable
internal fun RuneBreakerHud(
    state: RuneBreakerState,
    sensorAvailable: Boolean,
    saveStatus: String,
) {
    RuneBreakerTextPanel(modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HudValue("SCORE", state.score.toString())
                HudValue("HIGH", state.highScore.toString())
                HudValue("LEVEL", state.level.toString())
                // One diamond per life, so zero lives shows an empty value. String.repeat throws
                // on a negative count, so lives must never go below zero.
                HudValue("LIVES", "◆".repeat(state.lives))
                HudValue("TIME", formatRuneBreakerTime(state.elapsedMillis))
                HudValue("CTRL", if (sensorAvailable) "TILT" else "TOUCH")
            }

            val effectBadges =
                buildList {
                    // A timer at zero or below hides its badge, and the badges keep this fixed
                    // order.
                    if (state.widePaddleRemainingMillis > 0L) {
                        add("WIDE ${secondsLeft(state.widePaddleRemainingMillis)}")
                    }
                    if (state.slowTimeRemainingMillis > 0L) {
                        add("SLOW ${secondsLeft(state.slowTimeRemainingMillis)}")
                    }
                    if (state.frostSlowRemainingMillis > 0L) {
                        add("FROST ${secondsLeft(state.frostSlowRemainingMillis)}")
                    }
                }
            // Separators appear only between present parts: with no active effects the line reads
            // "CRYSTAL 40/100 • status", and with one it reads "CRYSTAL 40/100 • WIDE … • status".
            // The prefix is empty when there are no badges, so two separators never sit side by
            // side.
            Text(
                text =
                    "CRYSTAL ${state.crystalCharge}/100" +
                        effectBadges.joinToString(separator = " • ", prefix = if (effectBadges.isEmpty()) "" else " • ") +
                        " • $saveStatus",
                color =
                    Color(
                        if (state.crystalCharge >= 100) {
                            // Any charge of 100 or more switches the readout to the full colour.
                            0xFF8DFF8AL
                        } else {
                            0xFF63D9FFL
                        },
                    ),
                fontSize = 8.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun HudValue(
    label: String,
    value: String,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = Color(0xFF63D9FF), fontSize = 8.sp)
        Text(text = value, color = Color(0xFFFFD36A), fontSize = 10.sp, maxLines = 1)
    }
}
