/*
 * Shows a gem icon and a gold "+amount" label that rise 150 pixels and fade out over one second
 * from a given screen position, then report completion through onAnimationEnd. Two Animatables run
 * in parallel coroutines, and the graphicsLayer blocks read them, so each frame redraws without
 * relayout.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun FloatingGemText(
    position: Offset,
    amount: Int,
    onAnimationEnd: () -> Unit
) {
    val offsetY = remember { Animatable(0f) }
    val alpha = remember { Animatable(1f) }

    // Keyed on Unit, so the animation starts once and later changes to position or amount do not
    // restart it.
    LaunchedEffect(Unit) {
        launch { offsetY.animateTo(-150f, tween(1000)) }
        launch { alpha.animateTo(0f, tween(1000)) }
        // Runs alongside the two launched tweens, so the callback fires when both reach their 1000
        // ms end.
        delay(1000.toDuration(DurationUnit.MILLISECONDS))
        onAnimationEnd()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.graphicsLayer {
                // The label's left edge sits 60 pixels left of position.x, and the offset moves
                // the label from position.y up to position.y minus 150.
                translationX = position.x - 60f
                translationY = position.y + offsetY.value
                this.alpha = alpha.value
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This alpha multiplies with the row's alpha, so at 0.5 the image shows at 0.25.
            Image(
                painter = painterResource(id = R.drawable.icon_xp),
                contentDescription = "Gem",
                modifier = Modifier.graphicsLayer(alpha = alpha.value)
            )
            Text(
                text = "+$amount",
                color = Color(0xFFFFD700),  // Gold color
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.graphicsLayer(alpha = alpha.value)
            )
        }
    }
}
