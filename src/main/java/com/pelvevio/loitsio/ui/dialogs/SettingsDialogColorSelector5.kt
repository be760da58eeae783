/*
 * Function object that forwards a picked colour to the view model's background colour selection.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.viewmodel.MainViewModel

private class SettingsDialogColorSelector5(
    private val viewModel: MainViewModel
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        viewModel.selectBackgroundColor(color)
    }
}
