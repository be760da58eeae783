/*
 * Wraps MainViewModel.updateChallengeProgress as a two-argument function value; each call forwards
 * the challenge type and amount to the view model unchanged, in the same order.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.DailyChallengeType

private class TaskUpdateChallengeProgress(private val viewModel: MainViewModel) : (DailyChallengeType, Int) -> Unit {
    override fun invoke(challengeType: DailyChallengeType, amount: Int) =
        viewModel.updateChallengeProgress(challengeType, amount)
}
