/*
 * Adapts the view model's setTiltSensitivity into a (Double) -> Unit callback, forwarding each
 * sensitivity value unchanged.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

internal class SetTiltSensitivity1(
    private val viewModel: RuneBreakerViewModel,
) : (Double) -> Unit {
    override fun invoke(sensitivity: Double) =
        viewModel.setTiltSensitivity(sensitivity)
}
