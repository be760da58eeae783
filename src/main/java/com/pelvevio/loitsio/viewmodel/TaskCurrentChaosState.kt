/*
 * Turns MainViewModel.currentChaosState into a (Long) -> ChaosState function that passes the time
 * argument through and returns the view model's result as is.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.ChaosState

private class TaskCurrentChaosState(private val viewModel: MainViewModel) : (Long) -> ChaosState {
    override fun invoke(time: Long): ChaosState = viewModel.currentChaosState(time)
}
