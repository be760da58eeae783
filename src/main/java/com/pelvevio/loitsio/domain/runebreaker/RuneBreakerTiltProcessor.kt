/*
 * Turns device tilt angles into a steering input between -1 and 1, measured from a neutral angle
 * captured at calibration. Each reading is normalized, smoothed toward the new angle along the
 * shorter arc, then passed through a dead zone and a linear ramp. When a touch override is set,
 * currentInput returns it instead of the sensor value, and the sensor state is kept. The first
 * sensor reading calibrates the processor if it is not yet calibrated.
 */
package com.pelvevio.loitsio.domain.runebreaker

import kotlin.math.sign

class RuneBreakerTiltProcessor(
    settings: RuneBreakerTiltSettings = RuneBreakerTiltSettings(),
) {
    var settings: RuneBreakerTiltSettings = settings
        private set

    var neutralAngleDegrees: Double? = null
        private set

    private var smoothedAngleDegrees: Double? = null
    /**
     * Non-null while a touch override is active, and always already clamped to [-1, 1].
     */
    private var touchOverride: Double? = null
    private var latestSensorInput: Double = 0.0

    val isCalibrated: Boolean get() = neutralAngleDegrees != null

    val currentInput: Double
        get() = touchOverride ?: latestSensorInput

    fun updateSettings(settings: RuneBreakerTiltSettings): Double {
        this.settings = settings
        // Recomputes from the stored smoothed angle so that new dead zone or sensitivity values
        // apply at once, without waiting for the next reading.
        latestSensorInput = calculateInput(smoothedAngleDegrees ?: neutralAngleDegrees ?: 0.0)
        return currentInput
    }

    fun calibrate(angleDegrees: Double) {
        neutralAngleDegrees = angleDegrees.normalizedAngle()
        smoothedAngleDegrees = neutralAngleDegrees
        latestSensorInput = 0.0
    }

    fun clearCalibration() {
        neutralAngleDegrees = null
        smoothedAngleDegrees = null
        latestSensorInput = 0.0
    }

    fun processSensorAngle(angleDegrees: Double): Double {
        val normalizedInput = angleDegrees.normalizedAngle()
        // Auto-calibration makes the first reading the neutral pose, so that reading yields 0.
        if (!isCalibrated) calibrate(normalizedInput)
        val previous = smoothedAngleDegrees ?: normalizedInput
        val difference = previous.shortestAngleDifference(normalizedInput)
        // Moving only a fraction of the shortest-arc difference damps jitter: with factor 0.18,
        // going from 170 toward -170 gives a difference of +20 and a new angle of 173.6, rather
        // than swinging across zero.
        val smoothed = (previous + difference * settings.smoothingFactor).normalizedAngle()
        smoothedAngleDegrees = smoothed
        latestSensorInput = calculateInput(smoothed)
        return currentInput
    }

    fun setTouchOverride(input: Double): Double {
        touchOverride = input.coerceIn(-1.0, 1.0)
        return currentInput
    }

    fun clearTouchOverride(): Double {
        touchOverride = null
        return currentInput
    }

    private fun calculateInput(angleDegrees: Double): Double {
        val neutral = neutralAngleDegrees ?: return 0.0
        val signedOffset = neutral.shortestAngleDifference(angleDegrees)
        val offsetMagnitude = kotlin.math.abs(signedOffset)
        if (offsetMagnitude <= settings.deadZoneDegrees) return 0.0
        // With default settings, a 10° offset gives (10-2)/(18-2)=0.5, and 18° or more reaches 1
        // after clamping.
        val normalizedMagnitude = (offsetMagnitude - settings.deadZoneDegrees) /
            (settings.fullSpeedDegrees - settings.deadZoneDegrees) *
            settings.sensitivity
        val direction = if (settings.inverted) -sign(signedOffset) else sign(signedOffset)
        // The magnitude is clamped before the sign is applied, so sensitivity above 1 still cannot
        // push the input past full.
        return (normalizedMagnitude.coerceIn(0.0, 1.0) * direction).coerceIn(-1.0, 1.0)
    }

    // Maps the angle into the range (-180, 180].
    private fun Double.normalizedAngle(): Double {
        var angle = this % 360.0
        if (angle > 180.0) angle -= 360.0
        if (angle <= -180.0) angle += 360.0
        return angle
    }

    // Signed difference from this angle to [to], taking the shorter way around the circle.
    private fun Double.shortestAngleDifference(to: Double): Double {
        var difference = to.normalizedAngle() - normalizedAngle()
        if (difference > 180.0) difference -= 360.0
        if (difference < -180.0) difference += 360.0
        return difference
    }
}
