/*
 * When the hosting DisposableEffect is disposed, this pauses both game view models, rune blocks
 * first and then rune breaker.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

internal class GamesScreenDisposeEffect(
    private val runeBlocksViewModel: RuneBlocksViewModel,
    private val runeBreakerViewModel: RuneBreakerViewModel,
) : DisposableEffectResult {
    /**
     * Compose calls this once, when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        runeBlocksViewModel.pauseForGamesLauncher()
        runeBreakerViewModel.pauseForNavigation()
    }
}
