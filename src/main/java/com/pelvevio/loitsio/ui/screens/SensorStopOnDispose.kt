/*
 * Compose disposal handle: when its effect leaves composition or its keys change, dispose calls
 * stop on the sensor controller.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pelvevio.loitsio.sensor.RuneBreakerSensorController

class SensorStopOnDispose(
    private val sensorController: RuneBreakerSensorController,
) : DisposableEffectResult {
    override fun dispose() = sensorController.stop()
}
