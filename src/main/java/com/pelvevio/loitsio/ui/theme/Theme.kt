/*
 * Picks the Material 3 color scheme for the app and wraps content in MaterialTheme with the pixel
 * typography. Dark mode is the default and dynamic color is off unless a caller asks for it.
 * Wallpaper-based dynamic colors apply only on Android 12 and newer; in every other case the fixed
 * dark or light scheme below is used.
 */
package com.pelvevio.loitsio.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Custom dark palette with a cyan primary and a gold secondary; any role not set here keeps the
 * darkColorScheme default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF78F7FF),
    onPrimary = Color(0xFF001F24),
    primaryContainer = Color(0xFF003A40),
    onPrimaryContainer = Color(0xFFB6FBFF),
    secondary = Color(0xFFFFD166),
    onSecondary = Color(0xFF2D2100),
    secondaryContainer = Color(0xFF4A3700),
    onSecondaryContainer = Color(0xFFFFE6A1),
    tertiary = Color(0xFFFF7A90),
    onTertiary = Color(0xFF3B0714),
    background = Color(0xFF05070D),
    onBackground = Color(0xFFEAF7FF),
    surface = Color(0xFF0D1018),
    onSurface = Color(0xFFEAF7FF),
    surfaceVariant = Color(0xFF1A2030),
    onSurfaceVariant = Color(0xFFC6D4E7),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = Color(0xFF738198),
)

/**
 * Overrides only a few roles; the rest keep the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40,
    background = Color(0xFFFFFBFE),
    onBackground = Color(0xFF1A1B20),
    surface = Color(0xFFFFFBFE),
    onSurface = Color(0xFF1A1B20),
    surfaceVariant = Color(0xFFE5E1EC),
    onSurfaceVariant = Color(0xFF47464F),
)

@Composable
fun LoitsioTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Branch order matters because dynamic color is checked first but falls through below API 31.
    // For example, dynamicColor true with darkTheme true on API 30 gives DarkColorScheme.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
