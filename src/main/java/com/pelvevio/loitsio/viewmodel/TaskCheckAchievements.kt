/*
 * Presents MainViewModel.checkAchievements as a no-argument function object that calls through on
 * each invoke.
 */
package com.pelvevio.loitsio.viewmodel

private class TaskCheckAchievements(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.checkAchievements()
}
