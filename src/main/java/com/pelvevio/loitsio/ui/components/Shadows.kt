package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A wrapper that applies a directional blurred shadow.
 * It uses a radial gradient behind the content and draws the content on top.
 *
 * @param shadowColor The color of the shadow, with alpha.
 * @param offsetX The horizontal directional offset of the shadow.
 * @param offsetY The vertical directional offset of the shadow (positive goes down).
 * @param blurRadius How much to soften/blur the shadow.
 * @param spread Extends the shadow area beyond the content bounds.
 */
@Composable
fun DirectionalShadow(
    modifier: Modifier = Modifier,
    shadowColor: Color = Color.Black.copy(alpha = 0.45f),
    shape: Shape = MaterialTheme.shapes.medium,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 8.dp,
    blurRadius: Dp = 12.dp,
    spread: Dp = 0.dp,
    content: @Composable () -> Unit
) {
    // The shadow child comes before content() so it is drawn underneath. matchParentSize sizes it
    // to the Box that the content and modifier define, so the shadow never enlarges the layout.
    // The offset moves only where it draws, 8dp down by default.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // 1. Render the shadow using a radial gradient
        Box(
            modifier = Modifier
                .matchParentSize()
                .layout { measurable, constraints -> // Let shadow spread a bit beyond the content
                    val extra = spread.roundToPx()
                    val placeable = measurable.measure(constraints.offset(2 * extra, 2 * extra))
                    layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(-extra, -extra) }
                }
                .offset(x = offsetX, y = offsetY)
                .blur(radius = blurRadius)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(shadowColor, Color.Transparent)
                    ),
                    shape = shape
                )
        )

        // 2. Render the actual content on top
        content()
    }
}

/**
 * A flat ground shadow.
 * Uses a vertically compressed radial gradient in a circle shape,
 * and applies a blur to soften the edges.
 */
@Composable
fun ContactShadow(
    modifier: Modifier = Modifier,
    color: Color = Color.Black.copy(alpha = 0.6f),
    scaleX: Float = 1.0f,
    scaleY: Float = 0.3f,
    alpha: Float = 1.0f,
    blurRadius: Dp = 10.dp
) {
    Box(
        modifier = modifier
            .graphicsLayer {
                // The scale in graphicsLayer shrinks only the drawing, about its centre, and the
                // layout size stays the same. With the defaults, a 100dp square box draws a 100dp
                // by 30dp ellipse but still takes up 100dp by 100dp.
                this.scaleX = scaleX
                this.scaleY = scaleY
                // This layer alpha multiplies the color's own alpha. With the default 0.6 color
                // and an alpha of 0.5, the centre ends up at 0.3.
                this.alpha = alpha
            }
            .blur(radius = blurRadius)
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(color, Color.Transparent)
                ),
                shape = CircleShape
            )
    )
}
