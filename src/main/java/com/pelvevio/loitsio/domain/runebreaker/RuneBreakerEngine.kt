/*
 * Runs the rules of a brick-breaking game as pure transformations: every public call takes a
 * RuneBreakerState and returns a new copy rather than mutating it. A session starts at newGame,
 * moves from READY to PLAYING through start, and is driven frame by frame through update, which
 * slices time into fixed physics steps. Each step moves the paddle, sweeps the ball against the
 * paddle and bricks, resolves walls and ball loss, then moves falling power-ups. Brick hits feed
 * score, crystal charge, drops and pending rewards, and the caller later removes each reward with
 * consumeReward and leaves LEVEL_CLEARED through advanceLevel.
 */
package com.pelvevio.loitsio.domain.runebreaker

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The level generator is the only source of brick layouts, and it is called once per level, from
 * stateForLevel.
 */
class RuneBreakerEngine(
    private val levelGenerator: RuneBreakerLevelGenerator = RuneBreakerLevelGenerator(),
) {
    /**
     * A negative stored high score is raised to 0 before the first level is built.
     */
    fun newGame(highScore: Int = 0): RuneBreakerState =
        stateForLevel(
            level = 1,
            score = 0,
            highScore = highScore.coerceAtLeast(0),
            lives = RuneBreakerRules.STARTING_LIVES,
            elapsedMillis = 0,
        )

    fun start(state: RuneBreakerState): RuneBreakerState =
        when (state.status) {
            // started is set only on the first launch. Resuming from pause leaves it as it was.
            RuneBreakerStatus.READY -> state.copy(
                status = RuneBreakerStatus.PLAYING,
                started = true,
            )
            RuneBreakerStatus.PAUSED -> state.copy(status = RuneBreakerStatus.PLAYING)
            else -> state
        }

    /**
     * READY, LEVEL_CLEARED and GAME_OVER are returned unchanged, so pausing never launches a ball
     * that is waiting.
     */
    fun togglePause(state: RuneBreakerState): RuneBreakerState =
        when (state.status) {
            RuneBreakerStatus.PLAYING -> state.copy(status = RuneBreakerStatus.PAUSED)
            RuneBreakerStatus.PAUSED -> state.copy(status = RuneBreakerStatus.PLAYING)
            else -> state
        }

    /**
     * A surge is allowed while READY or PAUSED as well as PLAYING, as long as the charge is full.
     */
    fun activateCrystalSurge(state: RuneBreakerState): RuneBreakerState {
        if (state.crystalCharge < RuneBreakerRules.MAX_CRYSTAL_CHARGE ||
            state.status == RuneBreakerStatus.GAME_OVER ||
            state.status == RuneBreakerStatus.LEVEL_CLEARED
        ) {
            return state
        }

        // Every standing destructible brick is targeted once, so each loses one hit point; bombs
        // destroyed by the surge still chain through applyBrickDamage.
        val targetIds = state.bricks
            .filter { it.destructible && !it.destroyed }
            .map { it.id }
        // Charge is zeroed first and awardCharge is false, so bricks broken by the surge cannot
        // refill the meter.
        return applyBrickDamage(
            state = state.copy(crystalCharge = 0),
            initialTargets = targetIds,
            awardCharge = false,
        )
    }

    /**
     * An id that matches no pending reward leaves the list as it was.
     */
    fun consumeReward(state: RuneBreakerState, rewardId: Long): RuneBreakerState =
        state.copy(pendingRewards = state.pendingRewards.filterNot { it.id == rewardId })

    fun movePaddleTo(state: RuneBreakerState, centerX: Double): RuneBreakerState {
        val paddle = state.paddle.copy(centerX = clampPaddleCenter(centerX, state.paddle.width))
        // Before launch the ball is re-seated above the new paddle position, so it travels with
        // the paddle until start is called.
        val ball = if (state.status == RuneBreakerStatus.READY) {
            resetBall(paddle, state.level)
        } else {
            state.ball
        }
        return state.copy(paddle = paddle, ball = ball)
    }

    fun advanceLevel(state: RuneBreakerState): RuneBreakerState {
        if (state.status != RuneBreakerStatus.LEVEL_CLEARED) return state
        // Score, lives, crystal charge, pending rewards and the gem reward count carry over;
        // paddle, ball and bricks are rebuilt for the new level, and fields not passed here take
        // the defaults of stateForLevel or of the state's own constructor.
        return stateForLevel(
            level = state.level + 1,
            score = state.score,
            highScore = state.highScore,
            lives = state.lives,
            elapsedMillis = state.elapsedMillis,
            started = true,
            crystalCharge = state.crystalCharge,
            pendingRewards = state.pendingRewards,
            nextRewardId = state.nextRewardId,
            gemRewardsEarned = state.gemRewardsEarned,
        )
    }

    fun update(
        state: RuneBreakerState,
        horizontalInput: Double,
        elapsedMillis: Long,
    ): RuneBreakerState {
        // A non-positive frame time or any status other than PLAYING leaves the state untouched,
        // which also freezes modifier timers while paused.
        if (state.status != RuneBreakerStatus.PLAYING || elapsedMillis <= 0L) return state

        // Physics runs in fixed 8 ms steps; the leftover time carries over to the next frame.
        val simulatedElapsedMillis = elapsedMillis.coerceAtMost(RuneBreakerRules.MAX_PHYSICS_FRAME_MILLIS)
        // Only the capped time feeds the steps. Example, taking the 8 ms step: 5 ms carried plus a
        // 20 ms frame gives 25 ms, so 3 steps run and 1 ms is carried.
        val totalMillis = state.physicsRemainderMillis + simulatedElapsedMillis
        val stepCount = (totalMillis / RuneBreakerRules.FIXED_STEP_MILLIS).toInt()
        // Modifier timers and the elapsed clock use the full uncapped frame time, while physics
        // uses only the capped part.
        var next = advanceModifiers(state, elapsedMillis).copy(
            elapsedMillis = state.elapsedMillis + elapsedMillis,
            physicsRemainderMillis = totalMillis % RuneBreakerRules.FIXED_STEP_MILLIS,
        )

        repeat(stepCount) {
            // A step that loses a ball, ends the game or clears the level stops all later steps in
            // the same frame.
            if (next.status == RuneBreakerStatus.PLAYING) {
                next = fixedStep(next, horizontalInput.coerceIn(-1.0, 1.0))
            }
        }

        return if (next.status == RuneBreakerStatus.PLAYING) {
            next
        } else {
            // Leftover time is dropped whenever play stopped, so the next launch does not begin
            // with a partial step from before.
            next.copy(physicsRemainderMillis = 0L)
        }
    }

    private fun fixedStep(state: RuneBreakerState, horizontalInput: Double): RuneBreakerState {
        // The step length is written here as a literal instead of being read from
        // FIXED_STEP_MILLIS, so changing the step length means changing both.
        val dtSeconds = 0.008
        val paddle = state.paddle.copy(
            centerX = clampPaddleCenter(
                state.paddle.centerX + RuneBreakerRules.PADDLE_SPEED * horizontalInput * dtSeconds,
                state.paddle.width,
            ),
        )
        val ball = state.ball
        // Slow time and frost slow share one scale and do not stack when both are active.
        val slowScale = if (state.slowTimeRemainingMillis > 0L || state.frostSlowRemainingMillis > 0L) {
            SLOW_TIME_SCALE
        } else {
            1.0
        }
        val movement = ball.velocity * (dtSeconds * slowScale)

        // Sweeping the ball centre against each rectangle grown by the ball radius stands in for a
        // circle test; the paddle is only tested while the ball moves down, so a rising ball
        // passes up through it.
        val paddleCollision = if (ball.velocity.y > 0.0) {
            sweepPointAgainstRect(ball.position, movement, paddle.bounds.expanded(ball.radius))
        } else {
            null
        }
        // Among all standing bricks, only the earliest hit along this step's movement is kept.
        val brickCollision = state.bricks
            .asSequence()
            .filterNot(RuneBreakerBrick::destroyed)
            .mapNotNull { brick ->
                sweepPointAgainstRect(ball.position, movement, brick.bounds.expanded(ball.radius))
                    ?.let { BrickCollision(brick, it) }
            }
            .minByOrNull { it.collision.time }

        // A single collision is resolved per step, and a tie in hit time goes to the paddle;
        // movement after the hit point is not carried on within the step.
        val nextState = if (paddleCollision != null && (brickCollision == null || paddleCollision.time <= brickCollision.collision.time)) {
            bounceFromPaddle(state.copy(paddle = paddle), paddleCollision, movement)
        } else if (brickCollision != null) {
            bounceFromBrick(state.copy(paddle = paddle), brickCollision, movement)
        } else {
            state.copy(
                paddle = paddle,
                ball = ball.copy(position = ball.position + movement),
            )
        }

        // Walls and ball loss are checked after the collision, and falling drops are moved last
        // against the paddle as it now stands.
        val resolved = resolveWorldBounds(nextState)
        return advancePowerUps(resolved, dtSeconds)
    }

    private fun bounceFromPaddle(
        state: RuneBreakerState,
        collision: SweepCollision,
        movement: RuneBreakerVector,
    ): RuneBreakerState {
        val ball = state.ball
        val hitPoint = ball.position + movement * collision.time
        // The hit point's distance from the paddle centre is scaled to the range -1 to 1: a centre
        // hit bounces straight up, and a hit on either edge gives the full
        // MAX_PADDLE_ANGLE_RADIANS to that side.
        val hitOffset = ((hitPoint.x - state.paddle.centerX) / (state.paddle.width / 2.0)).coerceIn(-1.0, 1.0)
        // The ball keeps its current speed but never drops below the level's base speed.
        val speed = ball.velocity.length.coerceAtLeast(ballSpeedForLevel(state.level))
        val angle = hitOffset * MAX_PADDLE_ANGLE_RADIANS
        val velocity = RuneBreakerVector(
            x = sin(angle) * speed,
            y = -kotlin.math.abs(cos(angle) * speed),
        )
        return state.copy(
            ball = ball.copy(
                position = hitPoint.copy(y = state.paddle.top - ball.radius - COLLISION_EPSILON),
                velocity = velocity,
            ),
        )
    }

    private fun bounceFromBrick(
        state: RuneBreakerState,
        hit: BrickCollision,
        movement: RuneBreakerVector,
    ): RuneBreakerState {
        val ball = state.ball
        val hitPoint = ball.position + movement * hit.collision.time
        // Only the velocity component on the axis the sweep reports as hit is reversed, because
        // sweepPointAgainstRect always sets exactly one nonzero normal.
        val velocity = RuneBreakerVector(
            x = if (hit.collision.normalX != 0.0) -ball.velocity.x else ball.velocity.x,
            y = if (hit.collision.normalY != 0.0) -ball.velocity.y else ball.velocity.y,
        )
        // Indestructible bricks still reflect the ball but take no damage.
        val damagedState = if (hit.brick.destructible) {
            applyBrickDamage(state, listOf(hit.brick.id))
        } else {
            state
        }
        // Damage is applied to the state first, and the ball from before the damage is then
        // written over it, nudged off the face along the normal.
        return damagedState.copy(
            ball = ball.copy(
                position = RuneBreakerVector(
                    x = hitPoint.x + hit.collision.normalX * COLLISION_EPSILON,
                    y = hitPoint.y + hit.collision.normalY * COLLISION_EPSILON,
                ),
                velocity = velocity,
            ),
        )
    }

    /**
     * Damage spreads breadth-first through a queue: each dequeued id costs one hit point, and a
     * bomb destroyed this way queues every nearby standing brick, which can set off further bombs.
     */
    private fun applyBrickDamage(
        state: RuneBreakerState,
        initialTargets: List<Int>,
        awardCharge: Boolean = true,
    ): RuneBreakerState {
        if (initialTargets.isEmpty()) return state

        val bricks = state.bricks.toMutableList()
        val queue = ArrayDeque(initialTargets)
        var score = state.score
        var crystalCharge = state.crystalCharge
        val drops = state.powerUps.toMutableList()
        var frostSlowRemaining = state.frostSlowRemainingMillis
        var totalGemBricks = 0

        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            val index = bricks.indexOfFirst { it.id == id }
            // Ids that no longer exist, and bricks that are indestructible or already destroyed,
            // are skipped; an id queued twice loses a second hit point only if it is still
            // standing.
            if (index < 0) continue
            val brick = bricks[index]
            if (!brick.destructible || brick.destroyed) continue
            val damaged = brick.copy(hitPoints = (brick.hitPoints - 1).coerceAtLeast(0))
            bricks[index] = damaged

            // Any hit on a frozen brick, even one that does not break it, restarts frost slow to
            // at least its full length without shortening a longer remainder.
            if (brick.kind == RuneBreakerBrickKind.FROZEN) {
                frostSlowRemaining = max(frostSlowRemaining, RuneBreakerRules.FROST_SLOW_DURATION_MILLIS)
            }

            // Score, charge, drops and gem counts change only once the brick reports destroyed
            // after the hit.
            if (!damaged.destroyed) continue
            score += brick.kind.scoreOnDestroy
            if (brick.kind == RuneBreakerBrickKind.GEM) {
                totalGemBricks += 1
            }
            // A wildcard fills the meter outright; other kinds add their amount and the total is
            // capped at MAX_CRYSTAL_CHARGE.
            crystalCharge = if (!awardCharge) {
                crystalCharge
            } else if (brick.kind == RuneBreakerBrickKind.WILDCARD) {
                RuneBreakerRules.MAX_CRYSTAL_CHARGE
            } else {
                (crystalCharge + chargeFor(brick.kind)).coerceAtMost(RuneBreakerRules.MAX_CRYSTAL_CHARGE)
            }
            brick.powerUp?.let {
                // A dropped power-up starts at the brick's centre and reuses the brick id as its
                // own id.
                drops += RuneBreakerPowerUpDrop(
                    id = brick.id,
                    kind = it,
                    position = RuneBreakerVector(brick.bounds.centerX, brick.bounds.centerY),
                )
            }

            if (brick.kind == RuneBreakerBrickKind.BOMB) {
                // Blast reach is measured centre to centre against BOMB_BLAST_RADIUS squared,
                // which is 21025, so no square root is taken.
                bricks.asSequence()
                    .filter { candidate ->
                        candidate.id != brick.id &&
                            candidate.destructible &&
                            !candidate.destroyed &&
                            distanceSquared(brick.bounds, candidate.bounds) <=
                            BOMB_BLAST_RADIUS * BOMB_BLAST_RADIUS
                    }
                    .forEach { queue.add(it.id) }
            }
        }

        // The level counts as cleared once no destructible brick stands; indestructible bricks
        // never block it.
        val levelCleared = bricks.none { it.destructible && !it.destroyed }
        val status = if (levelCleared) RuneBreakerStatus.LEVEL_CLEARED else state.status
        val rewards = state.pendingRewards.toMutableList()
        var nextRewardId = state.nextRewardId
        val remainingGemAllowance =
            (RuneBreakerRules.MAX_GEM_REWARDS_PER_RUN - state.gemRewardsEarned).coerceAtLeast(0)
        // Gem rewards are capped per run. Example: if the per-run allowance leaves 2 and this call
        // destroyed 3 gem bricks, a single reward of 2 gems is added.
        val grantedGemBricks = totalGemBricks.coerceAtMost(remainingGemAllowance)
        if (grantedGemBricks > 0) {
            rewards += RuneBreakerReward(
                id = nextRewardId++,
                kind = RuneBreakerRewardKind.GEM_BRICKS,
                gems = grantedGemBricks,
            )
        }
        // The level clear reward is added only on the change into LEVEL_CLEARED, so a later damage
        // call on a cleared board adds no second reward.
        if (levelCleared && state.status != RuneBreakerStatus.LEVEL_CLEARED) {
            rewards += RuneBreakerReward(
                id = nextRewardId++,
                kind = RuneBreakerRewardKind.LEVEL_CLEAR,
                xp = levelClearXp(state.level),
            )
        }

        return state.copy(
            status = status,
            bricks = bricks,
            score = score,
            highScore = max(state.highScore, score),
            crystalCharge = crystalCharge,
            powerUps = drops,
            frostSlowRemainingMillis = frostSlowRemaining,
            pendingRewards = rewards,
            nextRewardId = nextRewardId,
            gemRewardsEarned = state.gemRewardsEarned + grantedGemBricks,
        )
    }

    /**
     * Timers count down by the real frame time and never go below zero; the paddle returns to its
     * level width as soon as the wide timer runs out.
     */
    private fun advanceModifiers(state: RuneBreakerState, elapsedMillis: Long): RuneBreakerState {
        val widePaddleRemaining = (state.widePaddleRemainingMillis - elapsedMillis).coerceAtLeast(0L)
        val slowTimeRemaining = (state.slowTimeRemainingMillis - elapsedMillis).coerceAtLeast(0L)
        val frostSlowRemaining = (state.frostSlowRemainingMillis - elapsedMillis).coerceAtLeast(0L)
        val width = if (widePaddleRemaining > 0L) RuneBreakerRules.WIDE_PADDLE_WIDTH else paddleWidthForLevel(state.level)
        // The centre is clamped again because a width change could otherwise push the paddle past
        // a wall.
        val paddle = state.paddle.copy(
            centerX = clampPaddleCenter(state.paddle.centerX, width),
            width = width,
        )
        return state.copy(
            paddle = paddle,
            widePaddleRemainingMillis = widePaddleRemaining,
            slowTimeRemainingMillis = slowTimeRemaining,
            frostSlowRemainingMillis = frostSlowRemaining,
        )
    }

    private fun advancePowerUps(state: RuneBreakerState, seconds: Double): RuneBreakerState {
        if (state.powerUps.isEmpty()) return state
        val remaining = mutableListOf<RuneBreakerPowerUpDrop>()
        val collected = mutableListOf<RuneBreakerPowerUpKind>()
        state.powerUps.forEach { drop ->
            val moved = drop.copy(
                position = drop.position.copy(y = drop.position.y + RuneBreakerRules.POWER_UP_FALL_SPEED * seconds),
            )
            // A drop counts as caught when it reaches the paddle top during this move, starting
            // from no lower than the paddle bottom, with its centre inside the paddle span, so a
            // fast drop cannot skip over the paddle in one step.
            val caught = moved.position.y >= state.paddle.top &&
                drop.position.y <= state.paddle.top + state.paddle.height &&
                moved.position.x in state.paddle.bounds.left..state.paddle.bounds.right
            when {
                caught -> collected += moved.kind
                // Drops that are neither caught nor still inside the world height are discarded.
                moved.position.y <= RuneBreakerRules.WORLD_HEIGHT -> remaining += moved
            }
        }

        var next = state.copy(powerUps = remaining)
        // Catches apply in order: wide paddle and slow time restart at full length rather than
        // adding up, and extra lives stop at MAX_LIVES.
        collected.forEach { kind ->
            next = when (kind) {
                RuneBreakerPowerUpKind.WIDE_PADDLE -> next.copy(
                    widePaddleRemainingMillis = RuneBreakerRules.WIDE_PADDLE_DURATION_MILLIS,
                    paddle = next.paddle.copy(
                        width = RuneBreakerRules.WIDE_PADDLE_WIDTH,
                        centerX = clampPaddleCenter(next.paddle.centerX, RuneBreakerRules.WIDE_PADDLE_WIDTH),
                    ),
                )
                RuneBreakerPowerUpKind.SLOW_TIME -> next.copy(slowTimeRemainingMillis = RuneBreakerRules.SLOW_TIME_DURATION_MILLIS)
                RuneBreakerPowerUpKind.EXTRA_LIFE -> next.copy(lives = (next.lives + 1).coerceAtMost(MAX_LIVES))
            }
        }
        return next
    }

    /**
     * The amount of crystal charge each destroyed brick kind adds; a temple brick adds none.
     */
    private fun chargeFor(kind: RuneBreakerBrickKind): Int =
        when (kind) {
            RuneBreakerBrickKind.NORMAL -> 7
            RuneBreakerBrickKind.ARMORED -> 11
            RuneBreakerBrickKind.BOMB -> 12
            RuneBreakerBrickKind.TEMPLE -> 0
            RuneBreakerBrickKind.FROZEN -> 11
            RuneBreakerBrickKind.GEM -> 25
            RuneBreakerBrickKind.WILDCARD -> 100
        }

    /**
     * The squared distance between rectangle centres, for comparison against a squared radius.
     */
    private fun distanceSquared(first: RuneBreakerRect, second: RuneBreakerRect): Double {
        val x = first.centerX - second.centerX
        val y = first.centerY - second.centerY
        return x * x + y * y
    }

    private fun resolveWorldBounds(state: RuneBreakerState): RuneBreakerState {
        var ball = state.ball
        // Each wall forces the velocity sign with abs instead of flipping it, so a ball still
        // touching a wall on the next step is not sent back into it.
        if (ball.position.x - ball.radius < 0.0) {
            ball = ball.copy(
                position = ball.position.copy(x = ball.radius),
                velocity = ball.velocity.copy(x = kotlin.math.abs(ball.velocity.x)),
            )
        } else if (ball.position.x + ball.radius > RuneBreakerRules.WORLD_WIDTH) {
            ball = ball.copy(
                position = ball.position.copy(x = RuneBreakerRules.WORLD_WIDTH - ball.radius),
                velocity = ball.velocity.copy(x = -kotlin.math.abs(ball.velocity.x)),
            )
        }
        if (ball.position.y - ball.radius < 0.0) {
            ball = ball.copy(
                position = ball.position.copy(y = ball.radius),
                velocity = ball.velocity.copy(y = kotlin.math.abs(ball.velocity.y)),
            )
        }

        // The ball is lost only once its top edge passes below WORLD_HEIGHT; there is no bottom
        // wall.
        if (ball.position.y - ball.radius <= RuneBreakerRules.WORLD_HEIGHT) {
            return state.copy(ball = ball)
        }

        // Lives never go below zero; reaching zero ends the game, otherwise play returns to READY
        // with a paddle built from the level width alone and the ball re-seated on it.
        val lives = (state.lives - 1).coerceAtLeast(0)
        return if (lives == 0) {
            state.copy(
                status = RuneBreakerStatus.GAME_OVER,
                ball = ball,
                lives = 0,
            )
        } else {
            val freshPaddle = RuneBreakerPaddle(width = paddleWidthForLevel(state.level))
            state.copy(
                status = RuneBreakerStatus.READY,
                paddle = freshPaddle,
                ball = resetBall(freshPaddle, state.level),
                lives = lives,
            )
        }
    }

    /**
     * Every level begins READY with a new generated board; charge is clamped into its valid range
     * and the high score is raised to at least the current score.
     */
    private fun stateForLevel(
        level: Int,
        score: Int,
        highScore: Int,
        lives: Int,
        elapsedMillis: Long,
        started: Boolean = false,
        crystalCharge: Int = 0,
        pendingRewards: List<RuneBreakerReward> = emptyList(),
        nextRewardId: Long = 1L,
        gemRewardsEarned: Int = 0,
    ): RuneBreakerState {
        val paddle = RuneBreakerPaddle(width = paddleWidthForLevel(level))
        return RuneBreakerState(
            status = RuneBreakerStatus.READY,
            paddle = paddle,
            ball = resetBall(paddle, level),
            bricks = levelGenerator.generate(level),
            score = score,
            highScore = max(highScore, score),
            level = level,
            lives = lives,
            elapsedMillis = elapsedMillis,
            started = started,
            crystalCharge = crystalCharge.coerceIn(0, RuneBreakerRules.MAX_CRYSTAL_CHARGE),
            pendingRewards = pendingRewards,
            nextRewardId = nextRewardId,
            gemRewardsEarned = gemRewardsEarned,
        )
    }

    /**
     * The ball waits 4 units above the paddle top at the paddle centre, with a fixed launch
     * direction up and to the right, scaled by the level speed.
     */
    private fun resetBall(paddle: RuneBreakerPaddle, level: Int): RuneBreakerBall {
        val speed = ballSpeedForLevel(level)
        return RuneBreakerBall(
            position = RuneBreakerVector(
                x = paddle.centerX,
                y = paddle.top - RuneBreakerRules.BALL_RADIUS - 4.0,
            ),
            velocity = RuneBreakerVector(
                x = 0.32 * speed,
                y = -speed * 0.947,
            ),
        )
    }

    /**
     * Speed rises 28 per level from 515. Example: level 3 gives 571, and from level 15 on, 907 and
     * above are held at 900.
     */
    private fun ballSpeedForLevel(level: Int): Double =
        (BASE_BALL_SPEED + (level.coerceAtLeast(1) - 1) * BALL_SPEED_PER_LEVEL)
            .coerceAtMost(MAX_BALL_SPEED)

    /**
     * Width shrinks by 8 every three levels by integer division: levels 1 to 3 keep PADDLE_WIDTH,
     * levels 4 to 6 lose 8, and the result never goes below 172.
     */
    private fun paddleWidthForLevel(level: Int): Double =
        (RuneBreakerRules.PADDLE_WIDTH - ((level.coerceAtLeast(1) - 1) / 3) * PADDLE_WIDTH_STEP)
            .coerceAtLeast(MIN_PADDLE_WIDTH)

    /**
     * Level 5 gives 90 xp; from level 11 on the value stays at 150.
     */
    private fun levelClearXp(level: Int): Int =
        (40 + level.coerceAtLeast(1) * 10).coerceAtMost(150)

    /**
     * Keeps the whole paddle inside the world; it assumes the width is no wider than WORLD_WIDTH.
     */
    private fun clampPaddleCenter(centerX: Double, width: Double): Double =
        centerX.coerceIn(width / 2.0, RuneBreakerRules.WORLD_WIDTH - width / 2.0)

    /**
     * Slab test: entry and exit times on each axis are fractions of this step's movement, and a
     * hit needs the overlapping interval to start between 0 and 1.
     */
    private fun sweepPointAgainstRect(
        origin: RuneBreakerVector,
        movement: RuneBreakerVector,
        rect: RuneBreakerRect,
    ): SweepCollision? {
        val x = axisTimes(origin.x, movement.x, rect.left, rect.right) ?: return null
        val y = axisTimes(origin.y, movement.y, rect.top, rect.bottom) ?: return null
        val entry = max(x.entry, y.entry)
        val exit = min(x.exit, y.exit)
        // A negative entry means the point already starts inside the rectangle, and that case
        // reports no collision.
        if (entry > exit || exit < 0.0 || entry > 1.0 || entry < 0.0) return null
        // The axis entered last is the face that was struck, and the normal points against the
        // movement on that axis.
        return if (x.entry > y.entry) {
            SweepCollision(entry, normalX = if (movement.x > 0.0) -1.0 else 1.0, normalY = 0.0)
        } else {
            SweepCollision(entry, normalX = 0.0, normalY = if (movement.y > 0.0) -1.0 else 1.0)
        }
    }

    private fun axisTimes(
        origin: Double,
        velocity: Double,
        minimum: Double,
        maximum: Double,
    ): AxisTimes? {
        // A near-zero velocity never crosses the slab: inside it the overlap lasts forever,
        // outside it there can be no hit.
        if (kotlin.math.abs(velocity) < 0.000001) {
            return if (origin in minimum..maximum) {
                AxisTimes(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)
            } else {
                null
            }
        }
        // Example: origin 0, velocity 10, slab from 5 to 15 gives entry 0.5 and exit 1.5.
        val first = (minimum - origin) / velocity
        val second = (maximum - origin) / velocity
        return AxisTimes(min(first, second), max(first, second))
    }

    /**
     * Times when one coordinate enters and leaves a slab, in fractions of the step's movement.
     */
    private data class AxisTimes(
        val entry: Double,
        val exit: Double,
    )

    /**
     * Time of contact within the step, from 0 to 1, and the unit normal of the face struck, with
     * one axis always zero.
     */
    private data class SweepCollision(
        val time: Double,
        val normalX: Double,
        val normalY: Double,
    )

    /**
     * Pairs a candidate brick with its sweep result so the earliest hit can be chosen.
     */
    private data class BrickCollision(
        val brick: RuneBreakerBrick,
        val collision: SweepCollision,
    )

    private companion object {
        const val BALL_SPEED_PER_LEVEL = 28.0
        const val BASE_BALL_SPEED = 515.0
        const val BOMB_BLAST_RADIUS = 145.0
        /**
         * The gap left between the ball and a surface after a bounce, so the next sweep does not
         * start inside the surface.
         */
        const val COLLISION_EPSILON = 0.01
        const val MAX_BALL_SPEED = 900.0
        const val MAX_LIVES = 5
        const val MAX_PADDLE_ANGLE_RADIANS = 1.1344640138
        const val MIN_PADDLE_WIDTH = 172.0
        const val PADDLE_WIDTH_STEP = 8.0
        /**
         * Factor on ball movement while either slow effect is active.
         */
        const val SLOW_TIME_SCALE = 0.62
    }
}
