/*
 * Adapts recalibrate on the stored sensor controller into a () -> Unit callback, one forwarded
 * call per invoke.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.sensor.RuneBreakerSensorController

private class Recalibrate4(
    private val sensorController: RuneBreakerSensorController,
) : () -> Unit {
    override fun invoke() = sensorController.recalibrate()
}
