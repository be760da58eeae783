/*
 * Adapts the view model's toggleTiltInversion into a () -> Unit callback, forwarding each
 * invocation.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

internal class ToggleTiltInversion1(
    private val viewModel: RuneBreakerViewModel,
) : () -> Unit {
    override fun invoke() =
        viewModel.toggleTiltInversion()
}
