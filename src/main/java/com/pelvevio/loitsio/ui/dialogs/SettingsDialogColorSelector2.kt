/*
 * Callable object that passes each chosen colour straight to the view model as the new background.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.viewmodel.MainViewModel

private class SettingsDialogColorSelector2(
    private val viewModel: MainViewModel
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        viewModel.selectBackgroundColor(color)
    }
}
