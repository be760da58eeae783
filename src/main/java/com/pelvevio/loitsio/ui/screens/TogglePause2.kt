/*
 * Wraps togglePause on the given view model as a () -> Unit function object that forwards every
 * call.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

private class TogglePause2(
    private val viewModel: RuneBreakerViewModel,
) : () -> Unit {
    override fun invoke() =
        viewModel.togglePause()
}
