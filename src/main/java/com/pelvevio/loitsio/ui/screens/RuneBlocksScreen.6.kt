package com.pelvevio.loitsio.ui.screens

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// The spark overlay that bursts when its trigger changes, and the game button with its press feedback.

@Composable
internal fun SparkOverlay(trigger: Long) {
    // A zero trigger means no burst has been requested, so nothing is drawn and no timer starts.
    if (trigger == 0L) return
    var show = remember { mutableStateOf(false) }
    // Keyed on the trigger, so a new value cancels the pending delay and restarts the one-second
    // window.
    LaunchedEffect(trigger) {
        show.value = true
        delay(1000)
        show.value = false
    }
    if (!show.value) return

    // Keyed on the trigger so one burst keeps the same 30 particles across recompositions. Angles
    // span 0 to 2π, speeds 200 to 800, and starts fall within 0.1 to 0.9 of each axis.
    val particles = remember(trigger) {
        List(30) {
            val angle = Random.nextFloat() * 2 * PI
            val speed = 200 + Random.nextFloat() * 600
            Particle(
                x = 0.5f + (Random.nextFloat() - 0.5f) * 0.8f,
                y = 0.5f + (Random.nextFloat() - 0.5f) * 0.8f,
                vx = (speed * cos(angle)).toFloat(),
                vy = (speed * sin(angle)).toFloat(),
                color = if (Random.nextBoolean()) Color(0xFF63D9FF) else Color(0xFFFFD36A)
            )
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "sparkAnim")
    // One 1000 ms cycle from 0 to 1 matches the display window, so each burst plays once before it
    // is hidden.
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ), label = "sparkProgress"
    )

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val maxW = maxWidth.value
        val maxH = maxHeight.value
        for (p in particles) {
            // Fades in step with travel. At progress 0.25, alpha is 0.75.
            val alpha = (1f - progress).coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .offset {
                        // Start point plus distance travelled. With p.x 0.5, maxW 400, vx 600 and
                        // progress 0.5, x is 200 + 300 = 500.
                        IntOffset(
                            (p.x * maxW + p.vx * progress).toInt(),
                            (p.y * maxH + p.vy * progress).toInt()
                        )
                    }
                    .size((2 + Random.nextInt(4)).dp)
                    .background(p.color.copy(alpha = alpha), shape = CircleShape)
            )
        }
    }
}

@Composable
internal fun GameButton(
    resId: Int,
    description: String,
    size: Dp = 64.dp,
    onPress: (suspend PressGestureScope.() -> Unit)? = null,
    onClick: () -> Unit
) {
    var pressed by remember { mutableStateOf(false) }
    Image(
        painter = painterResource(resId),
        contentDescription = description,
        modifier = Modifier
            .size(size)
            .graphicsLayer {
                alpha = if (pressed) 0.7f else 1f
                scaleX = if (pressed) 0.95f else 1f
                scaleY = if (pressed) 0.95f else 1f
            }
            .pointerInput(Unit) {
                // The press look is cleared whether the touch is released or cancelled. onClick
                // runs only on a real release.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        if (onPress != null) onPress()
                        val released = tryAwaitRelease()
                        pressed = false
                        if (released) onClick()
                    }
                )
            }
    )
}
