/*
 * Wraps MainViewModel.saveSettings as a no-argument function value that forwards each call
 * unchanged.
 */
package com.pelvevio.loitsio.viewmodel

private class ConfigurationSaveSettings(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveSettings()
}
