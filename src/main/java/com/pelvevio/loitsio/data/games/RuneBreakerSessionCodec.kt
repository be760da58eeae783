/*
 * Turns a RuneBreakerState into a JSON string and back, and returns null for any malformed or
 * out-of-range input. encode writes a version-2 object whose paddle, ball, bricks, power-ups and
 * pending rewards come from private toJson helpers. decode reads them back through matching
 * JSONObject extension functions and checks per-field ranges as it builds the state, then runs
 * validateState for rules that span fields. Every failed require, missing key or unknown enum name
 * throws, and runCatching turns that into null. Versions 1 and 2 both decode, and pendingRewards,
 * nextRewardId and gemRewardsEarned fall back to defaults when absent.
 */
package com.pelvevio.loitsio.data.games

import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerBall
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerBrick
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerBrickKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPaddle
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPowerUpDrop
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPowerUpKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerRect
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerReward
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerRewardKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerVector

import org.json.JSONArray
import org.json.JSONObject

object RuneBreakerSessionCodec {
    /**
     * Written by encode on every save; decode accepts 1 and 2.
     */
    private const val VERSION = 2
    /**
     * Caps each array's length, and it is checked before any element is parsed, so oversized input
     * is rejected without building its entities.
     */
    private const val MAX_ENTITY_COUNT = 256

    /**
     * Enums are stored by name, so renaming a status, brick kind, power-up kind or reward kind
     * makes saved data fail decode's valueOf. Key names here must match the ones decode reads.
     */
    fun encode(state: RuneBreakerState): String = JSONObject().apply {
        put("version", VERSION)
        put("started", state.started)
        put("status", state.status.name)
        put("paddle", paddleToJson(state.paddle))
        put("ball", ballToJson(state.ball))
        put("bricks", JSONArray().apply { state.bricks.forEach { put(brickToJson(it)) } })
        put("powerUps", JSONArray().apply { state.powerUps.forEach { put(powerUpToJson(it)) } })
        put("pendingRewards", JSONArray().apply { state.pendingRewards.forEach { put(rewardToJson(it)) } })
        put("score", state.score)
        put("highScore", state.highScore)
        put("level", state.level)
        put("lives", state.lives)
        put("elapsed", state.elapsedMillis)
        put("crystal", state.crystalCharge)
        put("wideRemaining", state.widePaddleRemainingMillis)
        put("slowRemaining", state.slowTimeRemainingMillis)
        put("frostRemaining", state.frostSlowRemainingMillis)
        put("nextRewardId", state.nextRewardId)
        put("gemRewardsEarned", state.gemRewardsEarned)
        put("physicsRemainder", state.physicsRemainderMillis)
    }.toString()

    /**
     * runCatching catches JSONException from missing or mistyped keys and IllegalArgumentException
     * from require and valueOf alike, so the result is either a fully checked state or null.
     */
    fun decode(value: String): RuneBreakerState? = runCatching {
        val json = JSONObject(value)
        require(json.getInt("version") in 1..2)
        val bricksJson = json.getJSONArray("bricks")
        val powerUpsJson = json.getJSONArray("powerUps")
        // A missing pendingRewards key counts as an empty list rather than a failure.
        val rewardsJson = json.optJSONArray("pendingRewards") ?: JSONArray()
        // A save with zero bricks is rejected, while power-ups and rewards may be empty.
        require(bricksJson.length() in 1..MAX_ENTITY_COUNT)
        require(powerUpsJson.length() <= MAX_ENTITY_COUNT)
        require(rewardsJson.length() <= MAX_ENTITY_COUNT)

        // Single-field ranges are checked inline as each argument is read. For example, lives 6 or
        // crystal 101 fails, and physicsRemainder must be 0 to 7 because the upper bound 8 is
        // excluded.
        val state = RuneBreakerState(
            started = json.getBoolean("started"),
            status = RuneBreakerStatus.valueOf(json.getString("status")),
            paddle = json.getJSONObject("paddle").toPaddle(),
            ball = json.getJSONObject("ball").toBall(),
            bricks = List(bricksJson.length()) { index -> bricksJson.getJSONObject(index).toBrick() },
            score = json.getInt("score").requireAtLeast(0),
            highScore = json.getInt("highScore").requireAtLeast(0),
            level = json.getInt("level").also { require(it in 1..10_000) },
            lives = json.getInt("lives").also { require(it in 0..5) },
            elapsedMillis = json.getLong("elapsed").requireAtLeast(0L),
            crystalCharge = json.getInt("crystal").also { require(it in 0..100) },
            powerUps = List(powerUpsJson.length()) { index -> powerUpsJson.getJSONObject(index).toPowerUp() },
            widePaddleRemainingMillis = json.getLong("wideRemaining").requireAtLeast(0L),
            slowTimeRemainingMillis = json.getLong("slowRemaining").requireAtLeast(0L),
            frostSlowRemainingMillis = json.getLong("frostRemaining").requireAtLeast(0L),
            pendingRewards = List(rewardsJson.length()) { index -> rewardsJson.getJSONObject(index).toReward() },
            nextRewardId = json.optLong("nextRewardId", 1L).requireAtLeast(1L),
            gemRewardsEarned = json.optInt("gemRewardsEarned", 0).also { require(it in 0..5) },
            physicsRemainderMillis = json.getLong("physicsRemainder").also { require(it in 0L..<8L) },
        )
        // Runs after construction because these checks compare fields with one another and use the
        // paddle's bounds.
        validateState(state)
        state
    }.getOrNull()

    private fun validateState(state: RuneBreakerState) {
        // For example, score 500 with highScore 400 is rejected.
        require(state.highScore >= state.score)
        // Comparing the distinct count to the full count rejects any repeated brick id.
        require(state.bricks.map { it.id }.distinct().size == state.bricks.size)
        require(state.pendingRewards.map { it.id }.distinct().size == state.pendingRewards.size)
        // Each reward id must lie below nextRewardId. With nextRewardId 4, ids 1 to 3 pass and id
        // 4 fails. When nextRewardId falls back to 1, the range is empty, so any pending reward is
        // rejected.
        require(state.pendingRewards.all { it.id in 1L until state.nextRewardId && it.xp >= 0 && it.gems >= 0 })
        // The paddle's width range and its horizontal bounds are checked separately, so a paddle
        // of valid width centered too near an edge still fails.
        require(state.paddle.width in 110.0..340.0)
        require(state.paddle.bounds.left >= 0.0 && state.paddle.bounds.right <= 1_000.0)
        require(state.paddle.top in 0.0..1_600.0)
        require(state.ball.radius > 0.0 && state.ball.radius <= 100.0)
        // isFinite rejects both NaN and infinite values.
        require(state.ball.position.x.isFinite() && state.ball.position.y.isFinite())
        require(state.ball.velocity.x.isFinite() && state.ball.velocity.y.isFinite())
        state.bricks.forEach { brick ->
            require(brick.bounds.left >= 0.0 && brick.bounds.right <= 1_000.0)
            // The bottom limit is strict: a brick whose bottom is exactly 1485.0 fails.
            require(brick.bounds.top >= 0.0 && brick.bounds.bottom < 1_485.0)
            require(brick.hitPoints >= 0)
        }
        // Only x is range-checked for power-ups. y just has to be finite.
        state.powerUps.forEach { power -> require(power.position.x.isFinite() && power.position.y.isFinite() && power.position.x in 0.0..1_000.0) }
    }

    private fun paddleToJson(paddle: RuneBreakerPaddle): JSONObject = JSONObject().apply {
        put("centerX", paddle.centerX)
        put("top", paddle.top)
        put("width", paddle.width)
        put("height", paddle.height)
    }

    private fun JSONObject.toPaddle(): RuneBreakerPaddle = RuneBreakerPaddle(
        centerX = getDouble("centerX"),
        top = getDouble("top"),
        width = getDouble("width"),
        height = getDouble("height"),
    )

    private fun ballToJson(ball: RuneBreakerBall): JSONObject = JSONObject().apply {
        put("x", ball.position.x)
        put("y", ball.position.y)
        put("vx", ball.velocity.x)
        put("vy", ball.velocity.y)
        put("radius", ball.radius)
    }

    private fun JSONObject.toBall(): RuneBreakerBall = RuneBreakerBall(
        position = RuneBreakerVector(getDouble("x"), getDouble("y")),
        velocity = RuneBreakerVector(getDouble("vx"), getDouble("vy")),
        radius = getDouble("radius"),
    )

    private fun brickToJson(brick: RuneBreakerBrick): JSONObject = JSONObject().apply {
        put("id", brick.id)
        put("bounds", rectToJson(brick.bounds))
        put("kind", brick.kind.name)
        put("hitPoints", brick.hitPoints)
        // A brick with no power-up is written as JSON null rather than omitted, so the key is
        // always present.
        put("powerUp", brick.powerUp?.name ?: JSONObject.NULL)
    }

    private fun JSONObject.toBrick(): RuneBreakerBrick = RuneBreakerBrick(
        id = getInt("id"),
        bounds = getJSONObject("bounds").toRect(),
        kind = RuneBreakerBrickKind.valueOf(getString("kind")),
        hitPoints = getInt("hitPoints"),
        powerUp = optString("powerUp").takeIf { it.isNotBlank() && it != "null" }?.let(RuneBreakerPowerUpKind::valueOf),
    )

    private fun powerUpToJson(powerUp: RuneBreakerPowerUpDrop): JSONObject = JSONObject().apply {
        put("id", powerUp.id)
        put("kind", powerUp.kind.name)
        put("x", powerUp.position.x)
        put("y", powerUp.position.y)
    }

    private fun JSONObject.toPowerUp(): RuneBreakerPowerUpDrop = RuneBreakerPowerUpDrop(
        id = getInt("id"),
        kind = RuneBreakerPowerUpKind.valueOf(getString("kind")),
        position = RuneBreakerVector(getDouble("x"), getDouble("y")),
    )

    private fun rewardToJson(reward: RuneBreakerReward): JSONObject = JSONObject().apply {
        put("id", reward.id)
        put("kind", reward.kind.name)
        put("xp", reward.xp)
        put("gems", reward.gems)
    }

    private fun JSONObject.toReward(): RuneBreakerReward = RuneBreakerReward(
        id = getLong("id"),
        kind = RuneBreakerRewardKind.valueOf(getString("kind")),
        xp = getInt("xp"),
        gems = getInt("gems"),
    )

    private fun rectToJson(rect: RuneBreakerRect): JSONObject = JSONObject().apply {
        put("left", rect.left)
        put("top", rect.top)
        put("right", rect.right)
        put("bottom", rect.bottom)
    }

    private fun JSONObject.toRect(): RuneBreakerRect = RuneBreakerRect(
        left = getDouble("left"),
        top = getDouble("top"),
        right = getDouble("right"),
        bottom = getDouble("bottom"),
    )

    /**
     * Returns its receiver so the check can wrap a value inline in the constructor arguments.
     */
    private fun Int.requireAtLeast(minimum: Int): Int = also { require(it >= minimum) }
    private fun Long.requireAtLeast(minimum: Long): Long = also { require(it >= minimum) }
}
