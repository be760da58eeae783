/*
 * Exercises RuneBreakerEngine.update, which takes a state, a paddle input and an elapsed time in
 * milliseconds. The tests cover wall and paddle bounces, a bomb chain that clears a level, a timed
 * power-up and lost balls, plus the level generator and the tilt processor. Every update test
 * starts from playing, a started new game, and replaces only the ball, bricks or power-ups it
 * needs.
 */
package com.pelvevio.loitsio.domain.runebreaker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RuneBreakerEngineTest {
    private val engine = RuneBreakerEngine()
    private val playing = engine.start(engine.newGame())

    private fun ball(x: Double, y: Double, vx: Double, vy: Double) = RuneBreakerBall(RuneBreakerVector(x, y), RuneBreakerVector(vx, vy))
    /**
     * Bricks are 90 wide and 58 tall, all in the band from 300 to 358.
     */
    private fun brick(id: Int, left: Double, kind: RuneBreakerBrickKind) =
        RuneBreakerBrick(id, RuneBreakerRect(left, 300.0, left + 90.0, 358.0), kind)

    @Test
    fun ballBouncesOffWallAndPaddle() {
        // The ball is moving right near the right side and has to turn back.
        val offWall = engine.update(playing.copy(ball = ball(980.0, 800.0, 400.0, 0.0)), 0.0, 96)
        assertTrue(offWall.ball.velocity.x < 0)
        // A ball falling at the paddle's height comes back up.
        val offPaddle = engine.update(playing.copy(ball = ball(500.0, 1450.0, 0.0, 500.0)), 0.0, 96)
        assertTrue(offPaddle.ball.velocity.y < 0)
        // Full input moves the paddle at 720 units a second: 12 steps of 8 ms move it 69.12.
        assertEquals(569.12, engine.update(playing, 1.0, 96).paddle.centerX, 0.001)
    }

    @Test
    fun bombChainBreaksGemBrickClearsLevelAndPaysRewards() {
        // The bomb spans 455 to 545 and the gem brick 555 to 645. The ball at x 500 rises into the
        // bomb, whose chain also breaks the gem brick.
        val state = playing.copy(
            bricks = listOf(brick(1, 455.0, RuneBreakerBrickKind.BOMB), brick(2, 555.0, RuneBreakerBrickKind.GEM)),
            ball = ball(500.0, 380.0, 0.0, -500.0),
        )
        val cleared = engine.update(state, 0.0, 96)
        assertTrue(cleared.bricks.all { it.destroyed })
        assertEquals(RuneBreakerStatus.LEVEL_CLEARED, cleared.status)
        assertEquals(325, cleared.score)
        // The rewards are one gem for the gem brick and 50 for clearing the level, each summing
        // the reward's gems and XP.
        assertEquals(listOf(RuneBreakerRewardKind.GEM_BRICKS to 1, RuneBreakerRewardKind.LEVEL_CLEAR to 50), cleared.pendingRewards.map { it.kind to it.gems + it.xp })
        val next = engine.advanceLevel(cleared)
        assertEquals(2, next.level)
        assertEquals(RuneBreakerStatus.READY, next.status)
        assertTrue(next.started)
        // The next level keeps the rewards still to be paid.
        assertEquals(2, next.pendingRewards.size)
    }

    @Test
    fun caughtWidePaddleLastsUntilItsTimerEnds() {
        // The drop sits at the paddle, so a 16 ms step catches it, and the sideways ball stays out
        // of the way.
        val drop = RuneBreakerPowerUpDrop(7, RuneBreakerPowerUpKind.WIDE_PADDLE, RuneBreakerVector(500.0, 1484.0))
        val caught = engine.update(playing.copy(powerUps = listOf(drop), ball = ball(500.0, 800.0, 100.0, 0.0)), 0.0, 16)
        assertTrue(caught.powerUps.isEmpty())
        assertEquals(340.0, caught.paddle.width, 0.0)
        // 12 seconds later the paddle is back to 220.
        assertEquals(220.0, engine.update(caught, 0.0, 12_000).paddle.width, 0.0)
    }

    @Test
    fun lostBallCostsALifeThenEndsTheRun() {
        // Below the paddle and still falling, the ball is lost.
        val falling = playing.copy(ball = ball(500.0, 1610.0, 0.0, 500.0))
        val lifeLost = engine.update(falling, 0.0, 16)
        assertEquals(RuneBreakerStatus.READY, lifeLost.status)
        assertEquals(2, lifeLost.lives)
        val over = engine.update(falling.copy(lives = 1), 0.0, 16)
        assertEquals(RuneBreakerStatus.GAME_OVER, over.status)
        assertEquals(0, over.lives)
    }

    @Test
    fun levelsGrowAndAddTempleBricks() {
        val generator = RuneBreakerLevelGenerator()
        val first = generator.generate(1)
        assertEquals(36, first.size)
        assertTrue(first.all { it.kind == RuneBreakerBrickKind.NORMAL })
        assertTrue(generator.generate(3).any { it.kind == RuneBreakerBrickKind.TEMPLE })
        // Level 20 has eight distinct row heights.
        assertEquals(8, generator.generate(20).map { it.bounds.top }.distinct().size)
    }

    @Test
    fun tiltTurnsAnglesIntoInput() {
        // A smoothing factor of 1.0 lets each output follow the latest reading in full.
        val tilt = RuneBreakerTiltProcessor(RuneBreakerTiltSettings(smoothingFactor = 1.0))
        assertEquals(0.0, tilt.processSensorAngle(0.0), 0.0) // the first reading is the neutral angle
        // 10 degrees from neutral gives half input, and 40 degrees is clamped to 1.0.
        assertEquals(0.5, tilt.processSensorAngle(10.0), 1e-9)
        assertEquals(0.0, tilt.processSensorAngle(1.5), 0.0) // inside the dead zone
        assertEquals(1.0, tilt.processSensorAngle(40.0), 0.0)
        // Inverting returns the last reading's output flipped, from 1.0 to -1.0.
        assertEquals(-1.0, tilt.updateSettings(tilt.settings.copy(inverted = true)), 0.0)
        assertEquals(0.3, tilt.setTouchOverride(0.3), 0.0)
        // Clearing the override goes back to the tilt value, still inverted.
        assertEquals(-1.0, tilt.clearTouchOverride(), 0.0)
        // A quarter-turned screen reads the other axis: 30 degrees of lean either way.
        assertEquals(30.0, RuneBreakerGravityTilt.lateralTiltDegrees(4.905, 0.0, 8.496, 0), 0.01)
        // 4.905 and 8.496 are gravity's components at 30 degrees; rotation 1 reads the negated
        // second axis.
        assertEquals(30.0, RuneBreakerGravityTilt.lateralTiltDegrees(0.0, -4.905, 8.496, 1), 0.01)
    }
}
