/*
 * Wraps movePaddleTo on the given view model as a (Double) -> Unit function object; the position
 * argument is forwarded as is.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

private class PaddleMoveTo2(
    private val viewModel: RuneBreakerViewModel,
) : (Double) -> Unit {
    override fun invoke(position: Double) =
        viewModel.movePaddleTo(position)
}
