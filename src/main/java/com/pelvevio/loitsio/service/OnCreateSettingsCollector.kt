/*
 * Copies each settings snapshot into the overlay service: sizes and the bubble interval go into
 * plain fields, haptic and vibration flags into a new mainState, then the overlay is re-clamped.
 */
package com.pelvevio.loitsio.service

import com.pelvevio.loitsio.data.preferences.SettingsData

import kotlinx.coroutines.flow.FlowCollector

class OnCreateSettingsCollector(private val service: TaskIdolOverlayService) :
        FlowCollector<SettingsData> {
    override suspend fun emit(settings: SettingsData) {
        service.mainSizeDp = settings.taskIdolMainSize
        service.expandedSizeDp = settings.taskIdolExpandedSize
        service.bubbleIntervalMinutes = settings.taskIdolBubbleIntervalMinutes

        // copy replaces only these six fields and keeps every other mainState value.
        service.mainState =
                service.mainState.copy(
                        isVibrationEnabled = settings.isVibrationEnabled,
                        hapticIntensity = settings.hapticIntensity,
                        isHapticNavigationEnabled = settings.isHapticNavigationEnabled,
                        isHapticTasksEnabled = settings.isHapticTasksEnabled,
                        isHapticUIEnabled = settings.isHapticUIEnabled,
                        isHapticCelebrationsEnabled = settings.isHapticCelebrationsEnabled
                )
        // The clamp is posted to the view, so it runs on the view's thread after the size change.
        // With no overlay view it is skipped.
        service.overlayView?.post { service.clampOverlayToScreen() }
    }
}
