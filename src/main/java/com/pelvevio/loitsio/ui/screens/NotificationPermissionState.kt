/*
 * Pairs the current notification-permission flag with a callback that asks for it.
 */
package com.pelvevio.loitsio.ui.screens

data class NotificationPermissionState(
    val isGranted: Boolean,
    val requestPermission: () -> Unit,
)
