/*
 * Function object of type () -> Unit whose invoke simply calls togglePause on the held view model.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

private class TogglePause3(
    private val viewModel: RuneBreakerViewModel,
) : () -> Unit {
    override fun invoke() =
        viewModel.togglePause()
}
