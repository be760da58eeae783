/*
 * Draws the title screen as a full-screen background image, with a column of logo, four pillar
 * icons and a tap-to-start prompt laid over it. The only state it reads is
 * state.isAnimationsEnabled, which decides whether the prompt pulses or stays fully opaque. The
 * whole box is one click target, so a tap on any part of the screen reaches onFinished, whether or
 * not it lands on the prompt.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * The title screen shown on a cold start: logo, the four pillars (plan, focus, earn XP, achieve)
 * and a pulsing "tap to start"; a tap anywhere calls [onFinished].
 */
@Composable
fun SplashScreenContent(state: MainState, onFinished: () -> Unit) {
    // With animations on, alpha runs from 0.4 to 1 over 900 ms and then back in reverse, so one
    // full pulse takes 1.8 seconds; with animations off, the prompt stays at 1f.
    val pulse = if (state.isAnimationsEnabled) {
        val transition = rememberInfiniteTransition(label = "splashPulse")
        val value by transition.animateFloat(
            initialValue = 0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 900), RepeatMode.Reverse),
            label = "tapToStartAlpha"
        )
        value
    } else 1f
    // clickable sits on the outer box, so it covers the background and every child.
    Box(modifier = Modifier.fillMaxSize().clickable(onClick = onFinished)) {
        // Crop fills the screen at the image's aspect ratio and trims whatever overflows; it has
        // no description because it is only a backdrop.
        Image(
            painter = painterResource(R.drawable.splash1),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // SpaceEvenly gives equal gaps above, between and below the logo, the icon row and the
        // prompt.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The banner takes 90% of the width at a fixed 160 dp height.
            Image(
                painter = painterResource(R.drawable.loitsio_logo_banner),
                contentDescription = "Loitsio",
                modifier = Modifier.fillMaxWidth(0.9f).height(160.dp)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each pillar is an icon paired with its label; the label serves only as the
                // content description, so screen readers announce it but no text is drawn.
                listOf(
                    R.drawable.splash_icon_plan to "Plan",
                    R.drawable.splash_icon_focus to "Focus",
                    R.drawable.splash_icon_xp_earn to "Earn XP",
                    R.drawable.splash_icon_achieve to "Achieve"
                ).forEach { (icon, label) ->
                    Image(painter = painterResource(icon), contentDescription = label, modifier = Modifier.size(56.dp))
                }
            }
            // pulse drives this image's alpha, making it the only animated element.
            Image(
                painter = painterResource(R.drawable.tap_to_start),
                contentDescription = "Tap to start",
                modifier = Modifier.height(48.dp).alpha(pulse)
            )
        }
    }
}
