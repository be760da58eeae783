package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

// Content of the status overlays (paused, temple cleared, game over) shown over the game.
@Composable
fun pausedOverlayContent(
    viewModel: RuneBreakerViewModel
): Unit {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Color(Long) reads the number as a packed ARGB value; the same gold shade heads all three
        // overlays.
        Text(text = "PAUSED", color = Color(4294955882), fontWeight = FontWeight.Bold)
        GameTextButton(text = "RESUME", onClick = viewModel::togglePause)
    }
}

@Composable
fun clearedOverlayContent(
    recalibrate: Function0<Unit>,
    viewModel: RuneBreakerViewModel
): Unit {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "\u2726 \u25c6 \u2726", color = Color(4294955882), fontSize = 12.sp)
        Text(text = "TEMPLE CLEARED", color = Color(4287496074), fontWeight = FontWeight.Bold)
        Text(text = "LEVEL REWARD CLAIMED", color = Color.White, fontSize = 9.sp)
        // One tap runs both steps: the caller's recalibrate first, then nextLevel on the view
        // model.
        GameTextButton(text = "NEXT LEVEL", onClick = {
            recalibrate()
            viewModel.nextLevel()
        })
    }
}

@Composable
fun gameOverOverlayContent(
    state: RuneBreakerState
): Unit {
    // Unlike the other overlays this one offers no button; it only shows the score held in the
    // given state.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "\u25c6 \u2620 \u25c6", color = Color(4294955882), fontSize = 12.sp)
        Text(text = "GAME OVER", color = Color(4294929259), fontWeight = FontWeight.Bold)
        Text(text = "SCORE " + state.score, color = Color.White, fontSize = 12.sp)
    }
}
