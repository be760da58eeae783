/*
 * A function object whose invoke only delegates to the held view model's saveSettings.
 */
package com.pelvevio.loitsio.viewmodel

private class InventoryStoreSaveSettings(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveSettings()
}
