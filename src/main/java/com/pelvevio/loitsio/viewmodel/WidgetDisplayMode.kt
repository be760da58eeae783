/*
 * Widget display modes with shown labels; fromName needs the exact enum name, else falls back to
 * Dots.
 */
package com.pelvevio.loitsio.viewmodel

enum class WidgetDisplayMode(val label: String) {
    Dots("Dots Only"),
    Text("Text Only"),
    Both("Dots + Text");

    companion object {
        fun fromName(name: String): WidgetDisplayMode =
            entries.find { it.name == name } ?: Dots
    }
}
