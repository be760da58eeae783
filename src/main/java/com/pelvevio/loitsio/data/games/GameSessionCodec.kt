/*
 * Serializes the rune blocks and rune grid sessions to versioned JSON strings and restores them.
 * Absent values are written as the literal string "null" and dropped again on read. The active
 * piece is nested as its own JSON text via pieceTo and pieceFrom. Each decoder wraps all parsing
 * in runCatching, so malformed, incomplete or newer-version data yields a default state instead of
 * throwing.
 */
package com.pelvevio.loitsio.data.games

import com.pelvevio.loitsio.domain.model.RuneBlockKind
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.model.RuneCell
import com.pelvevio.loitsio.domain.model.RunePiece
import com.pelvevio.loitsio.domain.model.RunePieceType
import com.pelvevio.loitsio.domain.model.RunePoint
import com.pelvevio.loitsio.feature.runegrid.RuneGridChallenge
import com.pelvevio.loitsio.feature.runegrid.RuneGridMode
import com.pelvevio.loitsio.feature.runegrid.RuneGridState
import org.json.JSONArray
import org.json.JSONObject

object GameSessionCodec {
    /**
     * Decoders reject any stored version above this value. A missing version reads as 0 and is
     * accepted.
     */
    private const val VERSION = 1

    fun encodeRuneBlocks(s: RuneBlocksState): String = JSONObject().apply {
        put("version", VERSION)
        put("started", s.started)
        put("active", s.activePiece?.let { pieceTo(it) } ?: "null")
        put("next", s.nextPiece?.name ?: "null")
        put("held", s.heldPiece?.name ?: "null")
        put("holdUsed", s.holdUsed)
        put("score", s.score)
        put("highScore", s.highScore)
        put("lines", s.lines)
        put("level", s.level)
        put("crystal", s.crystalCharge)
        put("elapsed", s.elapsedMillis)
        put("paused", s.paused)
        put("gameOver", s.gameOver)
        put("challengeMode", s.challengeMode)
        put("challengeTargetLines", s.challengeTargetLines)
        put("challengeCompleted", s.challengeCompleted)
        put("board", JSONArray().apply {
            // Each cell is written as its kind name, or "null" when empty, row by row.
            s.board.forEach { row -> put(JSONArray().apply { row.forEach { put(it?.kind?.name ?: "null") } }) }
        })
    }.toString()

    fun decodeRuneBlocks(value: String, highScore: Int): RuneBlocksState = runCatching {
        val json = JSONObject(value)
        require(json.optInt("version", 0) <= VERSION)
        // Exactly 20 rows of 10 cells are read back. A short board makes getJSONArray throw. A
        // missing cell reads as an empty string, which valueOf rejects. Both cases fall back to
        // the default state.
        val board = json.getJSONArray("board").let { rows ->
            List(20) { r ->
                val row = rows.getJSONArray(r)
                List(10) { c -> row.optString(c).takeUnless { it == "null" }?.let { RuneCell(RuneBlockKind.valueOf(it)) } }
            }
        }
        // The larger high score wins: passing 120 with a stored 90 restores 120, and passing 50
        // restores 90. level defaults to 1 and the challenge target to 4 lines.
        RuneBlocksState(
            started = json.optBoolean("started"), board = board,
            activePiece = json.optString("active").takeUnless { it == "null" }?.let { pieceFrom(it) },
            nextPiece = json.optString("next").takeUnless { it == "null" }?.let { RunePieceType.valueOf(it) },
            heldPiece = json.optString("held").takeUnless { it == "null" }?.let { RunePieceType.valueOf(it) },
            holdUsed = json.optBoolean("holdUsed"), score = json.optInt("score"), highScore = maxOf(highScore, json.optInt("highScore")),
            lines = json.optInt("lines"), level = json.optInt("level", 1), crystalCharge = json.optInt("crystal"), elapsedMillis = json.optLong("elapsed"),
            paused = json.optBoolean("paused"), gameOver = json.optBoolean("gameOver"),
            // These two fields are not persisted and start cleared
            false, emptySet(),
            challengeMode = json.optBoolean("challengeMode"),
            challengeTargetLines = json.optInt("challengeTargetLines", 4),
            challengeCompleted = json.optBoolean("challengeCompleted"),
        )
    }.getOrElse { RuneBlocksState(highScore = highScore) }

    fun encodeRuneGrid(s: RuneGridState): String = JSONObject().apply {
        put("version", VERSION); put("started", s.started); put("first", s.firstFactor); put("second", s.secondFactor)
        // The target stores both factors joined by "×", so 3 and 4 become "3×4".
        put("mode", s.mode.name); put("target", s.challenge?.let { "${it.firstFactor}×${it.secondFactor}" } ?: "null")
        put("checked", s.challengeChecked); put("solved", s.challengeSolved); put("pairs", JSONArray(s.discoveredPairs.toList()))
        put("moves", s.moves); put("sprintTarget", s.sprintTarget); put("sprintSolved", s.sprintSolved)
        put("sprintHearts", s.sprintHearts); put("sprintScore", s.sprintScore); put("sprintGameOver", s.sprintGameOver)
        put("feedback", s.feedback ?: "null")
    }.toString()

    fun decodeRuneGrid(value: String): RuneGridState = runCatching {
        val json = JSONObject(value)
        require(json.optInt("version", 0) <= VERSION)
        // Splitting "3×4" gives RuneGridChallenge(3, 4). A target without two integer parts throws
        // and resets the whole session.
        val target = json.optString("target").takeUnless { it == "null" }?.split("×")?.let { RuneGridChallenge(it[0].toInt(), it[1].toInt()) }
        // Missing keys fall back to factors of 1, Explore mode and 3 sprint hearts. An absent
        // pairs array gives an empty set.
        RuneGridState(
            started = json.optBoolean("started"), firstFactor = json.optInt("first", 1), secondFactor = json.optInt("second", 1),
            mode = RuneGridMode.valueOf(json.optString("mode", "Explore")), challenge = target,
            challengeChecked = json.optBoolean("checked"), challengeSolved = json.optBoolean("solved"),
            discoveredPairs = json.optJSONArray("pairs")?.let { arr -> List(arr.length()) { arr.getString(it) }.toSet() }.orEmpty(),
            moves = json.optInt("moves"), sprintTarget = json.optInt("sprintTarget"), sprintSolved = json.optInt("sprintSolved"),
            sprintHearts = json.optInt("sprintHearts", 3), sprintScore = json.optInt("sprintScore"),
            sprintGameOver = json.optBoolean("sprintGameOver"), feedback = json.optString("feedback").takeUnless { it == "null" },
        )
    }.getOrElse { RuneGridState() }

    private fun pieceTo(p: RunePiece) = JSONObject().apply { put("type", p.type.name); put("x", p.origin.x); put("y", p.origin.y); put("rotation", p.rotation); put("special", p.special?.name ?: "null") }.toString()
    /**
     * type, x and y are required, so a piece without them fails the entire rune blocks decode.
     * rotation defaults to 0 and special to none.
     */
    private fun pieceFrom(v: String): RunePiece { val p = JSONObject(v); return RunePiece(RunePieceType.valueOf(p.getString("type")), RunePoint(p.getInt("x"), p.getInt("y")), p.optInt("rotation"), p.optString("special").takeUnless { it == "null" }?.let(RuneBlockKind::valueOf)) }
}
