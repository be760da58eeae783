package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.ui.components.ParticleEffect
import com.pelvevio.loitsio.ui.theme.RuneBreakerVisualTheme

// Lays out the rune playfield at a fixed aspect ratio, draws its frame,
// and places the overlay on top.
@Composable
internal fun RuneBreakerPlayfieldContainer(
    state: RuneBreakerState,
    modifier: Modifier,
    animationsEnabled: Boolean,
    visualTheme: RuneBreakerVisualTheme,
    onTouchStart: () -> Unit,
    onTouchMove: (Double) -> Unit,
    onTouchEnd: () -> Unit,
    overlay: @Composable () -> Unit
) {
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Width divided by height of the board.
        val aspectRatio = 0.625f
        val widthBound = maxWidth
        val heightAsWidth = maxHeight * aspectRatio
        // Converts the height limit into the width it allows and keeps the smaller limit, so the
        // board fits both ways. With 400x800dp, 800 x 0.625 = 500, so the width is 400 and the
        // height is 640. With 400x480dp, the width is 300 and the height is 480.
        val playfieldWidth = minOf(widthBound, heightAsWidth)
        val playfieldHeight = playfieldWidth / aspectRatio

        Box(
            modifier = Modifier
                .size(playfieldWidth, playfieldHeight)
                .border(3.dp, visualTheme.frame)
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            RuneBreakerPlayfield(
                state = state,
                animationsEnabled = animationsEnabled,
                visualTheme = visualTheme,
                onTouchStart = onTouchStart,
                onTouchMove = onTouchMove,
                onTouchEnd = onTouchEnd
            )

            // Particles are drawn only while the level is cleared, above the playfield.
            if (state.status == RuneBreakerStatus.LEVEL_CLEARED) {
                ParticleEffect(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFFFFD36A),
                    particleCount = 22,
                    animationsEnabled = animationsEnabled
                )
            }

            // Declared last so the overlay draws above both the playfield and the particles,
            // centred on the board.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                overlay()
            }
        }
    }
}
