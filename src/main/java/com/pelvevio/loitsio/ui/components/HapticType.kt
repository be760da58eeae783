package com.pelvevio.loitsio.ui.components

/**
 * Categorizes haptic-enabled UI elements/actions for fine-grained control.
 */
enum class HapticType {
    /**
     * Each value is switched by its own MainState flag in rememberBaseHapticTrigger.
     */
    Navigation,
    Tasks,
    UI,
    Celebrations
}
