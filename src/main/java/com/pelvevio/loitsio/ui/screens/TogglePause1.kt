/*
 * Adapts the view model's togglePause into a () -> Unit callback, forwarding each invocation.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

internal class TogglePause1(
    private val viewModel: RuneBreakerViewModel,
) : () -> Unit {
    override fun invoke() =
        viewModel.togglePause()
}
