/*
 * Renders a Rune Breaker state onto a Compose Canvas by scaling world coordinates to pixels with
 * separate horizontal and vertical factors, and maps pointer x positions back into world units for
 * the callbacks. A tap reports only a move, while a drag reports a start, then moves, then an end
 * on either finish or cancel. Layers are painted back to front: background, optional dots, bricks,
 * power-ups, paddle, ball trail, then the ball's glow and core. The function keeps no state of its
 * own and redraws everything from the given state.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerRules
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.ui.theme.RuneBreakerVisualTheme
import com.pelvevio.loitsio.ui.theme.brickColor
import com.pelvevio.loitsio.ui.theme.powerUpColor

// The playfield composable draws the bricks, power-ups, paddle and ball and forwards
// tap and drag input as a horizontal position on a 0..1000 scale.
@Composable
internal fun RuneBreakerPlayfield(
    state: RuneBreakerState,
    animationsEnabled: Boolean,
    visualTheme: RuneBreakerVisualTheme,
    onTouchStart: () -> Unit,
    onTouchMove: (Double) -> Unit,
    onTouchEnd: () -> Unit,
) {
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .semantics {
                contentDescription = "Rune Breaker playfield"
                // Only destructible bricks that are not yet destroyed are counted, so
                // indestructible bricks never appear in the spoken total.
                val remainingBricks = state.bricks.count { it.destructible && !it.destroyed }
                stateDescription = "Level ${state.level}, score ${state.score}, ${state.lives} lives, $remainingBricks bricks remaining"
            }
            .pointerInput(Unit) {
                // The pixel x is divided by the canvas width and multiplied by WORLD_WIDTH: on a
                // 500 px wide canvas, a tap at x = 250 becomes half of WORLD_WIDTH. A tap never
                // calls onTouchStart or onTouchEnd.
                detectTapGestures(onTap = { point ->
                    onTouchMove(point.x / size.width * RuneBreakerRules.WORLD_WIDTH)
                })
            }
            .pointerInput(Unit) {
                // The press position is reported on drag start, so the target moves before any
                // drag delta arrives, and each later event sends the absolute pointer x rather
                // than the delta.
                detectDragGestures(
                    onDragStart = { point ->
                        onTouchStart()
                        onTouchMove(point.x / size.width * RuneBreakerRules.WORLD_WIDTH)
                    },
                    onDragEnd = onTouchEnd,
                    onDragCancel = onTouchEnd,
                    onDrag = { change, _ ->
                        change.consume()
                        onTouchMove(change.position.x / size.width * RuneBreakerRules.WORLD_WIDTH)
                    },
                )
            },
    ) {
        // Each axis gets its own scale, so the world is stretched to fill the canvas and its
        // aspect ratio is not kept.
        val sx = size.width / RuneBreakerRules.WORLD_WIDTH.toFloat()
        val sy = size.height / RuneBreakerRules.WORLD_HEIGHT.toFloat()
        drawRect(brush = Brush.verticalGradient(visualTheme.playfieldGradient))
        if (animationsEnabled) {
            // The positions come from fixed multipliers and moduli, so the 18 dots sit in the same
            // places every frame. For example, index 5 lands at world x 685 and y 1255.
            repeat(18) { index ->
                val x = ((index * 137) % 997) * sx
                val y = ((index * 251) % 1420) * sy
                drawCircle(Color(0xFF38B6FF).copy(alpha = 0.18f), 2.2f, Offset(x, y))
            }
        }
        state.bricks.filterNot { it.destroyed }.forEach { brick ->
            val color = visualTheme.brickColor(brick.kind)
            val topLeft = Offset((brick.bounds.left * sx).toFloat(), (brick.bounds.top * sy).toFloat())
            val brickSize = Size(
                ((brick.bounds.right - brick.bounds.left) * sx).toFloat(),
                ((brick.bounds.bottom - brick.bounds.top) * sy).toFloat(),
            )
            // The fill comes first and the translucent white outline is drawn over the same
            // rectangle.
            drawRoundRect(color = color, topLeft = topLeft, size = brickSize, cornerRadius = CornerRadius(7f, 7f))
            drawRoundRect(color = Color.White.copy(alpha = 0.35f), topLeft = topLeft, size = brickSize, cornerRadius = CornerRadius(7f, 7f), style = Stroke(width = 1.5f))
            // The centre dot appears only on destructible bricks that need more than one hit.
            if (brick.hitPoints > 1 && brick.destructible) {
                drawCircle(Color.White.copy(alpha = 0.70f), radius = 3.5f, center = Offset(topLeft.x + brickSize.width / 2f, topLeft.y + brickSize.height / 2f))
            }
        }
        state.powerUps.forEach { drop ->
            val center = Offset((drop.position.x * sx).toFloat(), (drop.position.y * sy).toFloat())
            // Using the smaller scale keeps the drop circular and fitted to the narrower axis: a
            // radius of 22 world units times min(sx, sy).
            val radius = (minOf(sx, sy) * 22.0).toFloat()
            // The translucent halo is 1.55 times the solid radius and is drawn first, so the solid
            // disc covers its middle.
            drawCircle(visualTheme.powerUpColor(drop.kind).copy(alpha = 0.28f), radius = radius * 1.55f, center = center)
            drawCircle(visualTheme.powerUpColor(drop.kind), radius = radius, center = center)
            drawCircle(Color.White.copy(alpha = 0.80f), radius = radius, center = center, style = Stroke(1.5f))
        }
        val paddle = state.paddle.bounds
        drawRoundRect(
            brush = Brush.horizontalGradient(visualTheme.paddle),
            topLeft = Offset((paddle.left * sx).toFloat(), (paddle.top * sy).toFloat()),
            size = Size(((paddle.right - paddle.left) * sx).toFloat(), ((paddle.bottom - paddle.top) * sy).toFloat()),
            cornerRadius = CornerRadius(10f, 10f),
        )
        val ballCenter = Offset((state.ball.position.x * sx).toFloat(), (state.ball.position.y * sy).toFloat())
        val ballRadius = (state.ball.radius * minOf(sx, sy)).toFloat()
        if (animationsEnabled && state.status == RuneBreakerStatus.PLAYING) {
            // The floor of 1.0 avoids dividing by zero when the ball is still; a speed below 1 is
            // then not scaled to unit length, which shortens the trail.
            val speed = state.ball.velocity.length.coerceAtLeast(1.0)
            repeat(3) { index ->
                val distance = (index + 1) * ballRadius * 1.3f
                val trailCenter = Offset(
                    x = ballCenter.x - (state.ball.velocity.x / speed * distance).toFloat(),
                    y = ballCenter.y - (state.ball.velocity.y / speed * distance).toFloat(),
                )
                // The three trail circles sit 1.3, 2.6 and 3.9 ball radii behind the ball, against
                // its velocity. Their alpha is 0.22, 0.11 and about 0.073, and their radius is
                // 0.75, 0.63 and 0.51 of the ball's.
                drawCircle(visualTheme.ballTrail.copy(alpha = 0.22f / (index + 1)), radius = (0.75f - index * 0.12f) * ballRadius, center = trailCenter)
            }
        }
        // The glow is drawn before the core so the core stays fully visible on top.
        drawCircle(visualTheme.ballGlow.copy(alpha = 0.28f), radius = ballRadius * 2.2f, center = ballCenter)
        drawCircle(visualTheme.ballCore, radius = ballRadius, center = ballCenter)
    }
}
