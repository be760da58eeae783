/*
 * Wraps RuneGridViewModel.nextChallenge as a no-argument callback that UI click handlers can
 * accept.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class PanelANextChallenge(private val viewModel: RuneGridViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.nextChallenge()
    }
}
