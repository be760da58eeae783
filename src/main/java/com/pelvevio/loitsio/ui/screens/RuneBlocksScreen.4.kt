package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.model.RuneCell
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel

// Play field content: the board laid over its frame, the control buttons and the status labels.
@Composable
private fun BoxWithConstraintsScope.RuneBlocksPlayFieldContent(
    state: RuneBlocksState,
    occupied: List<List<RuneCell>>,
    sparkTrigger: Long,
    viewModel: RuneBlocksViewModel
) {
    // maxWidth and maxHeight are the constraints of the enclosing BoxWithConstraints, so every
    // fraction below scales with the space this screen is given.
    val screenWidth = maxWidth
    val screenHeight = maxHeight

    // FillBounds stretches the frame over the whole area regardless of aspect ratio, so fixed
    // fractions of the screen line up with the same spots on the image.
    Image(
        painter = painterResource(id = R.drawable.runeblocks_board_front),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillBounds
    )

    // The board area is placed by fixed fractions of the frame image.
    Box(
        modifier = Modifier
            .size(
                width = screenWidth * 0.69624573f,
                height = screenHeight * 0.7890625f
            )
            .offset(
                x = screenWidth * 0.15358362f,
                y = screenHeight * 0.09765625f
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Children paint in order: this backing goes under the board, and SparkOverlay, added
        // last, draws on top of the cells.
        Image(
            painter = painterResource(id = R.drawable.runeblocks_board_back),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        RuneBlocksBoard(
            occupied = occupied,
            clearingRows = state.clearingRows
        )

        SparkOverlay(trigger = sparkTrigger)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 20.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // remember(viewModel) keeps the same lambda across recompositions, so the buttons see
            // an unchanged onClick until the view model changes.
            GameButton(
                resId = R.drawable.runeblocks_btn_2,
                description = "Left",
                size = 100.dp,
                onClick = remember(viewModel) { { viewModel.moveLeft() } }
            )

            GameButton(
                resId = R.drawable.runeblocks_btn_1,
                description = "Rotate",
                size = 100.dp,
                onClick = remember(viewModel) { { viewModel.rotate() } }
            )

            GameButton(
                resId = R.drawable.runeblocks_btn_4,
                description = "Right",
                size = 100.dp,
                onClick = remember(viewModel) { { viewModel.moveRight() } }
            )

            // Drop is 110dp, larger than the other three 100dp buttons.
            GameButton(
                resId = R.drawable.runeblocks_btn_3,
                description = "Drop",
                size = 110.dp,
                onClick = remember(viewModel) { viewModel::dropOne }
            )
        }
    }

    // Drawn after the controls, this panel paints over them. Padding between the gold and blue
    // borders leaves a 4dp gap in the double frame.
    if (state.gameOver) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .background(Color.Black.copy(alpha = 0.88f))
                .border(3.dp, Color(0xFFFFD36A))
                .padding(4.dp)
                .border(1.dp, Color(0xFF63D9FF))
                .padding(horizontal = 18.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = "GAME OVER",
                color = Color(0xFFFF5A5A),
                fontSize = 20.sp
            )
        }
    }

    // PAUSED is hidden during game over so the two labels never overlap at the center.
    if (state.paused && !state.gameOver) {
        Text(
            text = "PAUSED",
            modifier = Modifier.align(Alignment.Center),
            color = Color.Yellow,
            fontSize = 20.sp
        )
    }
}
