package com.pelvevio.loitsio.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

/**
 * The dialog that hosts a TimePicker (the counterpart of material3's DatePickerDialog): the
 * caller's picker goes in [content], its confirm and cancel buttons in the slots.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    androidx.compose.material3.TimePickerDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        title = {},
        dismissButton = dismissButton,
    ) { content() }
}
