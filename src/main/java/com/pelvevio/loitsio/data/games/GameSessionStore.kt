/*
 * Keeps in-progress sessions for three games in one private SharedPreferences file. Formats are
 * delegated to GameSessionCodec and RuneBreakerSessionCodec. A missing key reads as an empty
 * string, which the decoders turn into a fresh game. Writes use apply, so they are queued rather
 * than committed before returning.
 */
package com.pelvevio.loitsio.data.games

import android.content.Context
import android.content.SharedPreferences
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerEngine
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.feature.runegrid.RuneGridState

class GameSessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("game_sessions", Context.MODE_PRIVATE)

    fun loadRuneBlocks(highScore: Int) = GameSessionCodec.decodeRuneBlocks(prefs.getString("rune_blocks", "").orEmpty(), highScore)
    fun saveRuneBlocks(state: RuneBlocksState) = prefs.edit().putString("rune_blocks", GameSessionCodec.encodeRuneBlocks(state)).apply()
    fun loadRuneGrid() = GameSessionCodec.decodeRuneGrid(prefs.getString("rune_grid", "").orEmpty())
    fun saveRuneGrid(state: RuneGridState) = prefs.edit().putString("rune_grid", GameSessionCodec.encodeRuneGrid(state)).apply()
    fun loadRuneBreaker(): RuneBreakerState {
        // The rune breaker best score has its own key and survives clearRuneBreakerSession.
        // Negative values are raised to 0.
        val persistedHighScore = prefs.getInt(KEY_RUNE_BREAKER_HIGH_SCORE, 0).coerceAtLeast(0)
        // The largest value wins: persisted 200, saved best 150 and score 240 give 240. A null
        // decode starts a new game with the persisted best.
        return RuneBreakerSessionCodec.decode(prefs.getString(KEY_RUNE_BREAKER_SESSION, "").orEmpty())
            ?.let { restored -> restored.copy(highScore = maxOf(persistedHighScore, restored.highScore, restored.score)) }
            ?: RuneBreakerEngine().newGame(highScore = persistedHighScore)
    }

    fun saveRuneBreaker(state: RuneBreakerState) = prefs.edit()
        .putString(KEY_RUNE_BREAKER_SESSION, RuneBreakerSessionCodec.encode(state))
        .putInt(KEY_RUNE_BREAKER_HIGH_SCORE, maxOf(state.highScore, state.score))
        .apply()

    fun clearRuneBlocks() = prefs.edit().remove("rune_blocks").apply()
    fun clearRuneGrid() = prefs.edit().remove("rune_grid").apply()
    fun clearRuneBreakerSession() = prefs.edit().remove(KEY_RUNE_BREAKER_SESSION).apply()
    fun clearRuneBreakerProgress() = prefs.edit()
        .remove(KEY_RUNE_BREAKER_SESSION)
        .remove(KEY_RUNE_BREAKER_HIGH_SCORE)
        .apply()

    private companion object {
        const val KEY_RUNE_BREAKER_SESSION = "rune_breaker"
        const val KEY_RUNE_BREAKER_HIGH_SCORE = "rune_breaker_high_score"
    }
}
