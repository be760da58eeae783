/*
 * Wraps clearTouchOverride on the given sensor controller as a () -> Unit function object that
 * forwards every invocation.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.sensor.RuneBreakerSensorController

private class ClearTouchOverride2(
    private val sensorController: RuneBreakerSensorController,
) : () -> Unit {
    override fun invoke() = sensorController.clearTouchOverride()
}
