/*
 * Wraps setTiltSensitivity on the given view model as a (Double) -> Unit function object; the
 * sensitivity is passed straight through.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

private class SetTiltSensitivity2(
    private val viewModel: RuneBreakerViewModel,
) : (Double) -> Unit {
    override fun invoke(sensitivity: Double) =
        viewModel.setTiltSensitivity(sensitivity)
}
