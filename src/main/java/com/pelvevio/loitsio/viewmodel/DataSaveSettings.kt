/*
 * Exposes MainViewModel.saveSettings as a () -> Unit value, so invoking it calls that method
 * directly.
 */
package com.pelvevio.loitsio.viewmodel

private class DataSaveSettings(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveSettings()
}
