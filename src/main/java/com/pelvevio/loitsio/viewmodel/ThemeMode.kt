/*
 * Maps a stored theme choice to a dark-mode flag, deferring to the system setting for
 * SystemDefault.
 */
package com.pelvevio.loitsio.viewmodel

enum class ThemeMode(val label: String) {
    SystemDefault("System default"),
    Light("Light"),
    Dark("Dark");

    fun resolve(systemInDarkTheme: Boolean): Boolean = when (this) {
        SystemDefault -> systemInDarkTheme
        Light -> false
        Dark -> true
    }

    companion object {
        /**
         * Returns null for a null or unknown name, so the caller chooses the fallback.
         */
        fun fromName(name: String?): ThemeMode? = entries.firstOrNull { it.name == name }
    }
}
