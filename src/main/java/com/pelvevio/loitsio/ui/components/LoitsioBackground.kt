/*
 * Draws a full-size background behind other content: a solid color if one is given, otherwise an
 * image resource laid out according to the fit mode, and then a black overlay that darkens it
 * according to brightness. Both the tiled and the scrolling modes decode the resource into a
 * bitmap through the shared helper at the bottom, and show plain black if decoding yields nothing.
 * The remaining fit modes use a painter, with the content scale chosen from the painter's
 * intrinsic size.
 */
package com.pelvevio.loitsio.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.pelvevio.loitsio.viewmodel.BackgroundFitMode
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

@Composable
fun LoitsioBackground(
    backgroundColor: Color?,
    backgroundResId: Int,
    brightness: Float,
    fitMode: BackgroundFitMode,
    modifier: Modifier = Modifier,
) {
    // Box draws its children in order, so the overlay added after the when block always sits above
    // whichever background was chosen.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters: a non-null color overrides the fit mode, and the resource id is
        // then ignored.
        when {
            backgroundColor != null -> {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(backgroundColor),
                )
            }

            fitMode == BackgroundFitMode.Tile -> {
                TiledBackground(
                    backgroundResId = backgroundResId,
                    modifier = Modifier.matchParentSize(),
                )
            }

            fitMode == BackgroundFitMode.ShortEdge -> {
                ScrollingShortEdgeBackground(
                    backgroundResId = backgroundResId,
                    modifier = Modifier.matchParentSize(),
                )
            }

            else -> {
                val painter = painterResource(backgroundResId)
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = contentScaleForFitMode(
                        mode = fitMode,
                        imageWidth = painter.intrinsicSize.width,
                        imageHeight = painter.intrinsicSize.height,
                    ),
                )
            }
        }

        // Lower brightness is shown as a black overlay of matching opacity.
        val darkOverlayAlpha = 1f - brightness.coerceIn(0f, 1f)
        // Example: brightness 0.7 gives alpha 0.3. A brightness of 1 or more gives alpha 0, so no
        // overlay is added, and a brightness of 0 or less gives fully opaque black.
        if (darkOverlayAlpha > 0f) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = darkOverlayAlpha)),
            )
        }
    }
}

@Composable
private fun TiledBackground(
    backgroundResId: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context and resource, so the bitmap is decoded again only when one of them changes,
    // not on every recomposition.
    val imageBitmap = remember(context, backgroundResId) {
        context.decodeBitmapResource(backgroundResId)
    }

    // Null means the resource could not be decoded, either because decoding returned null or
    // because it threw.
    if (imageBitmap == null) {
        Box(
            modifier = modifier.background(Color.Black),
        )
        return
    }

    // The shader is rebuilt only for a new bitmap. Repeated mode in both axes tiles the image at
    // its pixel size across the whole box.
    val shaderBrush = remember(imageBitmap) {
        val shader = ImageShader(
            image = imageBitmap,
            tileModeX = TileMode.Repeated,
            tileModeY = TileMode.Repeated,
        )
        ShaderBrush(shader)
    }

    Box(
        modifier = modifier.background(shaderBrush),
    )
}

@Composable
private fun ScrollingShortEdgeBackground(
    backgroundResId: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val imageBitmap = remember(context, backgroundResId) {
        context.decodeBitmapResource(backgroundResId)
    }

    if (imageBitmap == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black),
        )
        return
    }

    // Progress runs linearly from 0 to 1 over 45 seconds and then jumps back to 0. Because the
    // full range shifts the image by exactly one drawn width, that jump looks seamless.
    val transition = rememberInfiniteTransition(label = "backgroundScrollTransition")
    val scrollProgress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 45_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "backgroundScroll",
    )

    Box(
        modifier = modifier.drawBehind {
            // Scale the image to the full height and repeat it horizontally, shifted by the scroll progress.
            val drawnHeight = size.height
            // Example: for a box 1000 px tall and a 500×250 image, scale is 4 and drawnWidth is
            // 2000.
            val scale = drawnHeight / imageBitmap.height
            val drawnWidth = imageBitmap.width * scale
            // Without this guard, a zero width would never advance x and the loop would not end.
            if (drawnWidth <= 0f) return@drawBehind
            val scrollOffsetPx = scrollProgress * drawnWidth

            // Starting left of zero by the offset lets the first copy slide off the left edge.
            // Example: with width 1080, drawnWidth 2000 and progress 0.25, x starts at -500, so
            // one copy covers -500 to 1500 and the loop stops.
            var x = -scrollOffsetPx
            while (x < size.width) {
                drawImage(
                    image = imageBitmap,
                    dstOffset = IntOffset(x.roundToInt(), 0),
                    dstSize = IntSize(
                        drawnWidth.roundToInt(),
                        drawnHeight.roundToInt(),
                    ),
                )
                x += drawnWidth
            }
        },
    )
}

/**
 * Any exception is swallowed and reported as null, so callers handle failure only through the null
 * fallback.
 */
private fun Context.decodeBitmapResource(resId: Int): ImageBitmap? {
    return try {
        BitmapFactory.decodeResource(resources, resId)?.asImageBitmap()
    } catch (_: Exception) {
        null
    }
}
