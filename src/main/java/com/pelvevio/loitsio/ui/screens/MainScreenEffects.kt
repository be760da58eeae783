/*
 * Renders the main screen's short-lived feedback overlays from one MainState snapshot: an
 * explosion, floating XP and gem texts, level-up, streak, achievement and a chaos glitch overlay.
 * Each effect shows only while its state fields are set. Each effect's done callback calls the
 * matching clear method on MainViewModel, which resets that field so the next recomposition drops
 * the effect. Effects that play sound get a lambda that forwards to SoundManager along with the
 * current sound setting. Several effects can show at once, drawn in the order they are declared.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelvevio.loitsio.ui.components.AchievementEffect
import com.pelvevio.loitsio.ui.components.ChaosGlitchOverlay
import com.pelvevio.loitsio.ui.components.FloatingGemText
import com.pelvevio.loitsio.ui.components.FloatingXPText
import com.pelvevio.loitsio.ui.components.LevelUpEffect
import com.pelvevio.loitsio.ui.components.PixelExplosion
import com.pelvevio.loitsio.ui.components.StreakEffect
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

/**
 * Wrapper that handles all visual feedback effects described by the state.
 * Nothing is shown when animations are disabled.
 */
@Composable
fun MainScreenEffects(
    state: MainState,
    viewModel: MainViewModel,
    soundManager: SoundManager
) {
    // Checked first, so none of the remember calls below run while animations are off.
    if (!state.isAnimationsEnabled) return

    state.explosionPosition?.let { position ->
        val onDone = remember(viewModel) { { viewModel.clearExplosion() } }
        PixelExplosion(position, state, onDone)
    }

    val xpAmount = state.floatingXPAmount
    val xpPos = state.floatingXPPosition
    // Both amount and position must be present, and if either is null the text is skipped; the
    // local copies let them pass on as non-null.
    if (xpAmount != null && xpPos != null) {
        val onDone = remember(viewModel) { { viewModel.clearFloatingXP() } }
        FloatingXPText(xpPos, xpAmount, onDone)
    }

    val gemAmount = state.floatingGemAmount
    val gemPos = state.floatingGemPosition
    if (gemAmount != null && gemPos != null) {
        val onDone = remember(viewModel) { { viewModel.clearFloatingGem() } }
        FloatingGemText(gemPos, gemAmount, onDone)
    }

    if (state.isLevelUpVisible) {
        val level = state.leveledUpTo
        // Because of the early return at the top, this is always true when reached.
        val isEnabled = state.isAnimationsEnabled
        // Keyed on state, so the lambda is rebuilt whenever the state key changes and reads
        // isSoundEnabled from that snapshot.
        val playSound = remember(soundManager, state) {
            { sound: String ->
                soundManager.playSound(sound, state.isSoundEnabled)
            }
        }
        val onDone = remember(viewModel) { { viewModel.clearLevelUp() } }
        LevelUpEffect(level, state, isEnabled, playSound, onDone)
    }

    if (state.isStreakVisible) {
        val streak = state.newStreakValue
        val isEnabled = state.isAnimationsEnabled
        val playSound = remember(soundManager, state) {
            { sound: String ->
                soundManager.playSound(sound, state.isSoundEnabled)
            }
        }
        val onDone = remember(viewModel) { { viewModel.clearStreak() } }
        StreakEffect(
            streak,
            state,
            animationsEnabled = isEnabled,
            playSound = playSound,
            onDismiss = onDone
        )
    }

    state.newlyUnlockedAchievement?.let { unlockedAchievement ->
        val isEnabled = state.isAnimationsEnabled
        val playSound = remember(soundManager, state) {
            { sound: String ->
                soundManager.playSound(sound, state.isSoundEnabled)
            }
        }
        val onDone = remember(viewModel) { { viewModel.clearAchievementNotification() } }
        AchievementEffect(unlockedAchievement, isEnabled, playSound, onDone)
    }

    // The threshold is strict: a chaos of 0.8 shows nothing and 0.81 shows the overlay, and only
    // when chaos visuals are switched on.
    if (state.isChaosVisualsEnabled && state.chaos > 0.8f) {
        val playSound = remember(soundManager, state) {
            { sound: String ->
                soundManager.playSound(sound, state.isSoundEnabled)
            }
        }
        ChaosGlitchOverlay(playSound)
    }
}
