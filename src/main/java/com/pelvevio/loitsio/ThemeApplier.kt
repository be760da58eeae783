package com.pelvevio.loitsio

/**
 * Applies the dark or light theme to the window.
 */
fun MainActivity.applyTheme(isDarkTheme: Boolean) {
    // The window styling itself lives in applyWindowTheme.
    applyWindowTheme(isDarkTheme)
}
