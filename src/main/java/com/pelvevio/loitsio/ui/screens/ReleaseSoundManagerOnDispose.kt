/*
 * Releases the sound manager when the enclosing DisposableEffect leaves composition or restarts
 * with new keys.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.pelvevio.loitsio.util.SoundManager

class ReleaseSoundManagerOnDispose(
    private val soundManager: SoundManager
) : DisposableEffectResult {
    override fun dispose() {
        soundManager.release()
    }
}
