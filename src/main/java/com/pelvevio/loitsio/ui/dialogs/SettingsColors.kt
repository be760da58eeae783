/*
 * Fixed colour constants kept in one object, so settings dialog code reads them by role rather
 * than repeating hex literals.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.ui.graphics.Color

// Named colours for the settings dialog
internal object SettingsColors {
    /**
     * Literals are 0xAARRGGBB, and the leading FF makes every colour here fully opaque.
     */
    val Success = Color(0xFF8DFF8A)
    val Action = Color(0xFFB388FF)
    val XP = Color(0xFF4DDCFF)
    val Gems = Color(0xFFFFD700)
    val Danger = Color(0xFFC62828)
    val Info = Color(0xFF1976D2)
    val SecondaryAction = Color(0xFF455A64)
    val Export = Color(0xFF2E7D32)
    val Reset = Color(0xFF5D4037)
    /**
     * Header and Muted are both plain grey, but each can be changed separately.
     */
    val Header = Color.Gray
    val Muted = Color.Gray
}
