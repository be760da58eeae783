/*
 * Adapts MainViewModel.updateChaosLevel into a no-argument function object that forwards every
 * invocation.
 */
package com.pelvevio.loitsio.viewmodel

private class ConfigurationUpdateChaosLevel(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.updateChaosLevel()
}
