/*
 * Wraps the view model's saveSettings so it can be passed around as a plain () -> Unit.
 */
package com.pelvevio.loitsio.viewmodel

private class TaskSaveSettings(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveSettings()
}
