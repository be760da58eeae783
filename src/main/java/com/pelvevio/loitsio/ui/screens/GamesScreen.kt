/*
 * Hosts the three mini-games behind one tab: a header row of buttons, then whichever game
 * selectedTab names. The selected index lives with the caller, which gets each button tap through
 * onSelectedTabChange and passes the new value back, so this composable keeps no selection state
 * of its own. The Rune Blocks view model comes from the caller, while the other two come from
 * viewModel(). A DisposableEffect keyed on selectedTab ties pausing and resuming to tab changes.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel
import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

/**
 * Order matters: a name's index is the value sent to onSelectedTabChange and matched by the when
 * below, so RUNE BREAKER at index 1 opens RuneBreakerScreen.
 */
private val GAME_NAMES = listOf("RUNE BLOCKS", "RUNE BREAKER", "RUNE GRID")

/**
 * The Games tab: a chooser row over the chosen game (0 Rune Blocks, 1 Rune Breaker, 2 Rune Grid).
 * Leaving the tab or switching game pauses both running games; Rune Blocks resumes when chosen
 * again.
 */
@Composable
fun GamesScreen(
    viewModel: RuneBlocksViewModel,
    onAwardXp: (Int) -> Unit,
    onAwardGems: (Int) -> Unit,
    soundManager: SoundManager,
    isSoundEnabled: Boolean,
    onTriggerHaptic: (Long, HapticType) -> Unit,
    onBackToHome: () -> Unit,
    isAnimationsEnabled: Boolean,
    selectedTab: Int,
    onSelectedTabChange: (Int) -> Unit,
) {
    // viewModel() scopes these to the nearest ViewModelStoreOwner, so each game's state outlives a
    // switch to another game and back.
    val runeBreakerViewModel: RuneBreakerViewModel = viewModel()
    val runeGridViewModel: RuneGridViewModel = viewModel()
    // When selectedTab changes, Compose first runs the previous effect's onDispose, returned by
    // GamesScreenDisposeEffect, and then runs this body again, so the pause always comes before
    // the resume for tab 0.
    DisposableEffect(selectedTab) {
        if (selectedTab == 0) viewModel.resumeFromGamesLauncher()
        GamesScreenDisposeEffect(viewModel, runeBreakerViewModel)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        ) {
            GameTextButton(text = "◀", onClick = onBackToHome)
            // The button of the game on show is disabled, so tapping it again sends no change.
            GAME_NAMES.forEachIndexed { index, name ->
                GameTextButton(text = name, onClick = { onSelectedTabChange(index) }, enabled = index != selectedTab)
            }
        }
        Box(modifier = Modifier.fillMaxSize()) {
            // Any index other than 0 or 1 falls through to Rune Grid.
            when (selectedTab) {
                0 -> RuneBlocksScreen(viewModel = viewModel, onXpEarned = onAwardXp)
                1 -> RuneBreakerScreen(
                    viewModel = runeBreakerViewModel,
                    animationsEnabled = isAnimationsEnabled,
                    onXpEarned = onAwardXp,
                    onGemsEarned = onAwardGems,
                    soundManager = soundManager,
                    soundEnabled = isSoundEnabled,
                    triggerHaptic = onTriggerHaptic,
                )
                else -> RuneGridScreen(viewModel = runeGridViewModel)
            }
        }
    }
}
