package com.pelvevio.loitsio.util

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.pelvevio.loitsio.R

/**
 * Plays the app's short sound effects by name ("click" plays R.raw.sfx_click). Names without a
 * sound file play nothing.
 */
class SoundManager(context: Context) {
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    // Loaded up front, since SoundPool cannot play a sound until its load has finished.
    private val soundIds: Map<String, Int> = mapOf(
        "click" to R.raw.sfx_click,
        "complete" to R.raw.sfx_complete,
        "level_up" to R.raw.sfx_level_up,
        "streak" to R.raw.sfx_streak,
        "tick" to R.raw.sfx_tick,
        "glitch" to R.raw.sfx_glitch,
    ).mapValues { (_, resId) -> soundPool.load(context.applicationContext, resId, 1) }

    fun playSound(name: String, enabled: Boolean, volume: Float = 1f) {
        if (!enabled) return
        val soundId = soundIds[name] ?: return
        val level = volume.coerceIn(0f, 1f)
        soundPool.play(soundId, level, level, 1, 0, 1f)
    }

    /**
     * Stops whatever is still sounding, such as a sweep, when its screen goes away.
     */
    fun stopSweepSound() {
        soundPool.autoPause()
    }

    fun release() {
        soundPool.release()
    }
}
