/*
 * Adapts the view model's movePaddleTo into a (Double) -> Unit callback, passing each position
 * through unchanged.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

internal class PaddleMoveTo1(
    private val viewModel: RuneBreakerViewModel,
) : (Double) -> Unit {
    override fun invoke(position: Double) =
        viewModel.movePaddleTo(position)
}
