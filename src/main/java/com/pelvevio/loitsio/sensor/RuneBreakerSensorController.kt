/*
 * Turns device motion readings into a tilt input value passed to onInputChanged. The preferred
 * sensor is registered by start; each event becomes a roll angle in degrees that follows the
 * current display rotation. That angle is fed to the processor, which is first calibrated on the
 * first sample, after a display rotation change or after recalibrate. Settings changes and touch
 * overrides also go through the processor and report its result through the same callback, while
 * stop and close unregister and report 0.0.
 */
package com.pelvevio.loitsio.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerGravityTilt
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerTiltProcessor
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerTiltSettings

class RuneBreakerSensorController(
    context: Context,
    private val onInputChanged: (Double) -> Unit,
    private val processor: RuneBreakerTiltProcessor = RuneBreakerTiltProcessor(),
    private val displayRotation: () -> Int = defaultRotationProvider(context),
) : SensorEventListener, AutoCloseable {
    private val sensorManager = context.applicationContext
        .getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Falls back from rotation vector to gravity to accelerometer; null when none exists, which
     * makes start return false.
     */
    private val activeSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private var started = false
    /**
     * Calibrate on the first usable angle unless the processor already holds a neutral angle.
     */
    private var calibrateNextSample = !processor.isCalibrated
    /**
     * Null until the first event, so the first sample never counts as a rotation change.
     */
    private var lastDisplayRotation: Int? = null
    /**
     * Reused on each rotation-vector event instead of being allocated per sample.
     */
    private val rotationMatrix = FloatArray(9)
    private val remappedRotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    val isSensorAvailable: Boolean = activeSensor != null
    val isRunning: Boolean
        get() = started

    fun start(): Boolean {
        // Repeated start while running reports success without registering again.
        if (started) return true
        val sensor = activeSensor ?: return false
        started = sensorManager.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_GAME,
        )
        return started
    }

    fun stop() {
        // The callback still gets 0.0 even if never started, so the consumer always ends on
        // neutral input.
        if (started) sensorManager.unregisterListener(this)
        started = false
        processor.clearTouchOverride()
        onInputChanged(0.0)
    }

    fun recalibrate() {
        calibrateNextSample = true
    }

    fun updateSettings(settings: RuneBreakerTiltSettings) {
        onInputChanged(processor.updateSettings(settings))
    }

    fun setTouchOverride(input: Double) {
        onInputChanged(processor.setTouchOverride(input))
    }

    fun clearTouchOverride() {
        onInputChanged(processor.clearTouchOverride())
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Drops events arriving after stop and events with fewer than three axis values.
        if (!started || event.values.size < 3) return
        val currentRotation = displayRotation()
        val previousRotation = lastDisplayRotation
        // A change of screen rotation invalidates the neutral angle.
        if (previousRotation != null && previousRotation != currentRotation) {
            calibrateNextSample = true
        }
        lastDisplayRotation = currentRotation

        // Gravity-style sensors give a vector converted using quarter turns, while the rotation
        // vector goes through a remapped rotation matrix; other sensor types drop the event.
        val angle = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GRAVITY,
            -> RuneBreakerGravityTilt.lateralTiltDegrees(
                x = event.values[0].toDouble(),
                y = event.values[1].toDouble(),
                z = event.values[2].toDouble(),
                quarterTurns = currentRotation.toQuarterTurns(),
            )
            Sensor.TYPE_ROTATION_VECTOR -> rotationVectorRollDegrees(event.values, currentRotation)
            else -> return
        }
        // Non-finite angles are dropped before calibration, so such a sample never becomes the
        // neutral angle.
        if (!angle.isFinite()) return
        // Calibrating before processing measures this same sample against itself as neutral.
        if (calibrateNextSample) {
            processor.calibrate(angle)
            calibrateNextSample = false
        }
        onInputChanged(processor.processSensorAngle(angle))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    override fun close() {
        stop()
    }

    private fun rotationVectorRollDegrees(values: FloatArray, displayRotation: Int): Double {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
        // ROTATION_0 and unrecognised values use the unremapped matrix.
        val orientationMatrix = when (displayRotation) {
            Surface.ROTATION_90 -> remap(SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X)
            Surface.ROTATION_180 -> remap(SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y)
            Surface.ROTATION_270 -> remap(SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X)
            else -> rotationMatrix
        }
        SensorManager.getOrientation(orientationMatrix, orientation)
        // getOrientation fills azimuth, pitch and roll in radians; index 2 is roll.
        return Math.toDegrees(orientation[2].toDouble())
    }

    private fun remap(axisX: Int, axisY: Int): FloatArray {
        SensorManager.remapCoordinateSystem(
            rotationMatrix,
            axisX,
            axisY,
            remappedRotationMatrix,
        )
        // Returns the shared buffer, which the next remap call overwrites.
        return remappedRotationMatrix
    }

    private fun Int.toQuarterTurns(): Int = when (this) {
        Surface.ROTATION_90 -> 1
        Surface.ROTATION_180 -> 2
        Surface.ROTATION_270 -> 3
        else -> 0
    }

    companion object {
        private fun defaultRotationProvider(context: Context): () -> Int {
            val appContext = context.applicationContext
            val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Reads the rotation on every call, so it follows rotation changes after construction.
            return { windowManager.defaultDisplay.rotation }
        }
    }
}
