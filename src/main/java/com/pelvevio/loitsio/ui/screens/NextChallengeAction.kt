/*
 * Wraps advancing to the next challenge in the view model as a no-argument function object.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class NextChallengeAction(
    private val viewModel: RuneGridViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.nextChallenge()
    }
}
