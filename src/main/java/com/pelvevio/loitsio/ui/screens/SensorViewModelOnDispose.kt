/*
 * Compose disposal handle run when its effect leaves composition or its keys change: it first
 * closes the sensor controller, then calls pauseForNavigation on the view model.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pelvevio.loitsio.sensor.RuneBreakerSensorController
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

class SensorViewModelOnDispose(
    private val sensorController: RuneBreakerSensorController,
    private val viewModel: RuneBreakerViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        sensorController.close()
        viewModel.pauseForNavigation()
    }
}
