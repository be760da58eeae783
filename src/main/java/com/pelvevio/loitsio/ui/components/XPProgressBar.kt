package com.pelvevio.loitsio.ui.components

// Plays the "tick" sound effect once the bar shows any progress.
fun playTickIfProgress(progress: Float, onSoundEffect: (String) -> Unit) {
    // Zero, negative or NaN progress stays silent, since each compares false.
    if (progress > 0f) onSoundEffect("tick")
}
