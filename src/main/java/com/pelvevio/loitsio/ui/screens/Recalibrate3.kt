/*
 * Function object of type () -> Unit whose invoke simply calls recalibrate on the held sensor
 * controller.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.sensor.RuneBreakerSensorController

private class Recalibrate3(
    private val sensorController: RuneBreakerSensorController,
) : () -> Unit {
    override fun invoke() = sensorController.recalibrate()
}
