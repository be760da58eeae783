/*
 * Shows a non-null message once as a long toast, then reports it shown through onMessageShown.
 */
package com.pelvevio.loitsio.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

@Composable
fun ImportExportMessageEffect(
    message: String?,
    onMessageShown: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on message, so the effect reruns only when the text changes; a null message ends it
    // without a toast.
    LaunchedEffect(message) {
        val text = message ?: return@LaunchedEffect
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        onMessageShown()
    }
}
