/*
 * Adapts the sensor controller's recalibrate into a () -> Unit callback that forwards each
 * invocation.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.sensor.RuneBreakerSensorController

internal class Recalibrate1(
    private val sensorController: RuneBreakerSensorController,
) : () -> Unit {
    override fun invoke() = sensorController.recalibrate()
}
