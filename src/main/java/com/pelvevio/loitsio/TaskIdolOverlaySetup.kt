package com.pelvevio.loitsio

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import androidx.compose.runtime.State

import com.pelvevio.loitsio.service.TaskIdolOverlayService
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * Enables the Task Idol floating widget when the current toggle state requires it.
 *
 * Checks [MainState.isTaskIdolEnabled] and either starts the overlay service (asking for the
 * overlay permission when it is missing) or stops it.
 */
fun MainActivity.enableTaskIdolOverlay(state: State<MainState>) {
    val isTaskIdolEnabled = state.value.isTaskIdolEnabled
    if (isTaskIdolEnabled) {
        // Without the overlay permission the service is not started; the user is sent to this
        // package's settings screen instead.
        if (Settings.canDrawOverlays(this)) {
            TaskIdolOverlayService.start(this)
        } else {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            // The service stays stopped on this path and starts only on a later call once the
            // permission is granted.
            startActivity(intent)
            Toast.makeText(
                this,
                "Allow Loitsio to display the Task Idol above other apps",
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        // Runs on every call while the toggle is off, whether or not the service was started.
        TaskIdolOverlayService.stop(this)
    }
}
