/*
 * Tracks whether the app may post notifications and offers a way to ask for that permission. The
 * flag starts from a permission check, and the launcher's result overwrites it. The returned state
 * object is rebuilt whenever the flag changes.
 */
@file:JvmName("NotificationPermissionStateKt")

package com.pelvevio.loitsio.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Remembers the runtime permission state for POST_NOTIFICATIONS (API 33+).
 * On older APIs the permission is always considered granted.
 */
@Composable
fun rememberNotificationPermissionState(): NotificationPermissionState {
    val context = LocalContext.current
    // The check runs once while this composable stays in composition. Below API 33 the flag is
    // true without any check.
    val hasPermission = remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // The launcher's result sets the flag to match the user's choice, whether granted or denied.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPermission.value = granted
    }

    // Keying on the flag gives callers a new state object after each result.
    return remember(hasPermission.value, launcher) {
        NotificationPermissionState(
            isGranted = hasPermission.value,
            requestPermission = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Below API 33 the callback does nothing, because the flag is already true.
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            },
        )
    }
}
