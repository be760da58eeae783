/*
 * Paints a full-screen layer over Home: a translucent colour chosen by time of day, then a weather
 * layer on top. Rain and snow share one field of 60 remembered points. A single looping value from
 * 0 to 1 shifts every point down the screen, so all drops move together while each keeps its own
 * offset.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.viewmodel.TimeOfDay
import com.pelvevio.loitsio.viewmodel.Weather
import kotlin.random.Random

/**
 * Home's time-of-day tint and weather: rain streaks, snow flakes or a mist layer, falling while
 * animations are on.
 */
@Composable
fun DynamicVisualsOverlay(timeOfDay: TimeOfDay, weather: Weather, isAnimationsEnabled: Boolean) {
    val tint = when (timeOfDay) {
        TimeOfDay.Morning -> Color(0xFFFFC107).copy(alpha = 0.08f)
        TimeOfDay.Day -> Color.Transparent
        TimeOfDay.Sunset -> Color(0xFFFF5722).copy(alpha = 0.12f)
        TimeOfDay.Night -> Color(0xFF1A237E).copy(alpha = 0.2f)
    }
    // Each drop is a fixed x and a phase in 0..1, so the field is the same on every recomposition.
    val drops = remember { List(60) { Random.nextFloat() to Random.nextFloat() } }
    // The looping value runs only for rain, snow or mist with animations on; otherwise it stays 0
    // and rain or snow is drawn as a still field. Because the transition is created inside this
    // branch, toggling the condition starts it again from 0.
    val fall = if (isAnimationsEnabled && weather != Weather.Clear) {
        val transition = rememberInfiniteTransition(label = "weather")
        val value by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 2000, easing = LinearEasing), RepeatMode.Restart),
            label = "weatherFall"
        )
        value
    } else 0f
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawRect(tint)
        when (weather) {
            Weather.Clear -> Unit
            Weather.Mist -> drawRect(Color.White.copy(alpha = 0.12f))
            Weather.Rain, Weather.Snow -> drops.forEach { (x, phase) ->
                val y = ((phase + fall) % 1f) * size.height
                val start = Offset(x * size.width, y)
                if (weather == Weather.Rain) {
                    drawLine(Color(0xFF90CAF9).copy(alpha = 0.5f), start, start + Offset(-4f, 18f), strokeWidth = 2f)
                } else {
                    drawCircle(Color.White.copy(alpha = 0.7f), radius = 3f, center = start)
                }
            }
        }
    }
}
