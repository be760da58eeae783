/*
 * Sets up the app's text styling around a single bundled pixel font.
 */
package com.pelvevio.loitsio.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R

/**
 * Only a Normal-weight face is registered in this family.
 */
val PixelFont = FontFamily(
    Font(R.font.press_start_2p_regular, FontWeight.Normal)
)

/**
 * Only bodyLarge is overridden, so the other Material text styles keep their default fonts and
 * sizes.
 */
val Typography = Typography(
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = PixelFont,
        letterSpacing = 0.5.sp,
        lineHeight = 24.sp
    )
)
