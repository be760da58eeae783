/*
 * Wraps recalibrate on the given sensor controller as a () -> Unit function object, forwarding
 * every call.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.sensor.RuneBreakerSensorController

private class Recalibrate2(
    private val sensorController: RuneBreakerSensorController,
) : () -> Unit {
    override fun invoke() = sensorController.recalibrate()
}
