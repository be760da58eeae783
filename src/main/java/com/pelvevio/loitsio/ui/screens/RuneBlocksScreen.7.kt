package com.pelvevio.loitsio.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.domain.model.RuneBlockKind
import com.pelvevio.loitsio.domain.model.RuneCell

// Animated rune board: lays out the occupied cells row by row and animates rows being cleared.
@Composable
internal fun RuneBlocksBoard(
    occupied: List<List<RuneCell?>>,
    clearingRows: Set<Int> = emptySet()
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        occupied.forEachIndexed { row, rowCells ->
            val isClearing = row in clearingRows
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                for (cell in rowCells) {
                    // Animación de escala, opacidad y rotación al limpiar filas
                    val targetScale = when {
                        cell != null && !isClearing -> 1f
                        isClearing -> 1.5f // Se agranda para dar efecto de "estallido"
                        else -> 0.95f
                    }

                    // These animation states are kept by position in the loop, so a row whose
                    // length changes reuses states from neighbouring cells.
                    val scale by animateFloatAsState(
                        targetValue = targetScale,
                        animationSpec = if (isClearing) {
                            tween(durationMillis = 600, easing = LinearEasing)
                        } else {
                            spring(stiffness = Spring.StiffnessHigh)
                        },
                        label = "blockScale"
                    )

                    val alpha by animateFloatAsState(
                        targetValue = when {
                            cell == null -> 0f
                            isClearing -> 0f
                            else -> 1f
                        },
                        animationSpec = if (isClearing) tween(600) else snap(),
                        label = "blockAlpha"
                    )

                    val rotation by animateFloatAsState(
                        targetValue = if (isClearing) 180f else 0f,
                        animationSpec = tween(600),
                        label = "blockRotation"
                    )

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(1.dp)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                                // The bare name alpha is the animated local value, so this. is
                                // needed to set the layer's own alpha property.
                                this.alpha = alpha
                                rotationZ = rotation
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        cell?.let {
                            Image(
                                painter = painterResource(id = blockResource(it.kind)),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = if (it.kind == RuneBlockKind.FROZEN) {
                                    // Frozen blocks keep their aspect ratio. Other kinds stretch
                                    // to fill the cell.
                                    ContentScale.Fit
                                } else {
                                    ContentScale.FillBounds
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun formatTime(milliseconds: Long): String {
    // Integer division drops leftover milliseconds, and minutes are not capped at 59: 125999 gives
    // 02:05, and 3600000 gives 60:00.
    val totalSeconds = milliseconds / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}
