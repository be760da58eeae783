/*
 * Adapts the sensor controller's clearTouchOverride into a () -> Unit callback; each invoke
 * forwards the call unchanged.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.sensor.RuneBreakerSensorController

internal class ClearTouchOverride1(
    private val sensorController: RuneBreakerSensorController,
) : () -> Unit {
    override fun invoke() = sensorController.clearTouchOverride()
}
