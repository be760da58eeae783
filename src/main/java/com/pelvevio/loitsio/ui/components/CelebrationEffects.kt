/*
 * Turns a streak increase or an achievement unlock into a timed banner. Both public effects build
 * a title, subtitle, colour and sound and pass them to TimedCelebration, which fades the banner
 * in, holds it, fades it out and then calls the dismiss callback. The key each one passes, the
 * streak count or the achievement id, decides when the sequence starts over.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.pelvevio.loitsio.domain.achievement.Achievement
import com.pelvevio.loitsio.viewmodel.MainState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/** Shown when the streak grows: plays the streak sound, holds the banner, then [onDismiss]. */
@Composable
fun StreakEffect(
    streak: Int,
    state: MainState,
    animationsEnabled: Boolean,
    playSound: (String) -> Unit,
    onDismiss: () -> Unit
) {
    TimedCelebration(streak, "streak", "STREAK!", "$streak days in a row", state.themeColor, animationsEnabled, playSound, onDismiss)
}

/** Shown when an achievement unlocks, with its title and rewards. */
@Composable
fun AchievementEffect(
    achievement: Achievement,
    animationsEnabled: Boolean,
    playSound: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Only positive rewards are listed, joined by two spaces: xpReward 50 and gemsReward 0 give
    // "+50 XP". With both at zero the subtitle falls back to the description.
    val rewards = listOfNotNull(
        achievement.xpReward.takeIf { it > 0 }?.let { "+$it XP" },
        achievement.gemsReward.takeIf { it > 0 }?.let { "+$it gems" },
    ).joinToString("  ")
    TimedCelebration(
        achievement.id, "level_up", "ACHIEVEMENT: ${achievement.title}", rewards.ifEmpty { achievement.description },
        Color(0xFFFFD700), animationsEnabled, playSound, onDismiss
    )
}

@Composable
private fun TimedCelebration(
    key: Any,
    sound: String,
    title: String,
    subtitle: String,
    color: Color,
    animationsEnabled: Boolean,
    playSound: (String) -> Unit,
    onDone: () -> Unit
) {
    // This is keyed like the effect below, so a new key starts from the right opacity. Without
    // animations the banner is fully opaque from the start and no fades run.
    val alpha = remember(key) { Animatable(if (animationsEnabled) 0f else 1f) }
    LaunchedEffect(key) {
        playSound(sound)
        if (animationsEnabled) alpha.animateTo(1f, tween(300))
        delay(2000.milliseconds)
        if (animationsEnabled) alpha.animateTo(0f, tween(400))
        // This is reached only if the coroutine is not cancelled first. Leaving composition or a
        // key change cancels it during the delay or a fade, and then this onDone is skipped.
        onDone()
    }
    CelebrationBanner(title, subtitle, color, Modifier.graphicsLayer { this.alpha = alpha.value })
}
