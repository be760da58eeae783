/*
 * Provides a monospace text button drawn as a bordered box whose click handler runs sound, haptics
 * and the caller's action in turn.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * A square-edged pixel-style button. The fill goes by containerColor, backgroundColor or color and
 * the label by contentColor or textColor, whichever the caller names. A press plays "tick"
 * through onSound (or onSoundEffect) and gives a haptic tick when vibration is on, before onClick.
 */
@Composable
fun PixelButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = Color(0xFF1976D2),
    contentColor: Color = Color.White,
    backgroundColor: Color = containerColor,
    color: Color = backgroundColor,
    textColor: Color = contentColor,
    state: MainState? = null,
    onSoundEffect: ((String) -> Unit)? = null,
    onSound: ((String) -> Unit)? = onSoundEffect,
    vibrationEnabled: Boolean = state?.isVibrationEnabled ?: false,
    hapticIntensity: Float = state?.hapticIntensity ?: 1f,
) {
    // Each alias defaults to the next, so the most specific one given wins: color beats
    // backgroundColor, which beats containerColor; textColor beats contentColor; onSound beats
    // onSoundEffect. Without a state, vibration stays off unless it is passed in.
    val haptic = LocalHapticFeedback.current
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.5f)
            .background(color)
            .border(2.dp, Color.Black.copy(alpha = 0.6f))
            .clickable(enabled = enabled) {
                onSound?.invoke("tick")
                // hapticIntensity only gates the tick: any value above zero gives the same
                // TextHandleMove feedback, and 0 turns it off.
                if (vibrationEnabled && hapticIntensity > 0f) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = textColor, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}
