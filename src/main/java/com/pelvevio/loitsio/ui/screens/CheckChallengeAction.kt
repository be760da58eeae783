/*
 * Wraps the view model's challenge check as a no-argument function object for UI callbacks.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class CheckChallengeAction(
    private val viewModel: RuneGridViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.checkChallenge()
    }
}
