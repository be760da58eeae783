package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelvevio.loitsio.viewmodel.BackgroundFitMode
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.ThemeMode
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode

// Lazy-list items for the visual, background, chaos and widget settings sections.
// Each item wires view-model callbacks into its section composable.

@Composable
private fun LazyItemScope.visualSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Float, HapticPattern) -> Unit,
    playSound: (String, Float) -> Unit
) {
    // Each callback is remembered with viewModel as its key, so it stays the same instance across
    // recompositions and is rebuilt only when the view model changes. The lambdas never read
    // state, so a new state does not need to rebuild them.
    val onThemeMode: (ThemeMode) -> Unit = remember(viewModel) { { mode -> viewModel.setThemeMode(mode) } }
    val onTaskColumnCount: (Int) -> Unit = remember(viewModel) { { count -> viewModel.setTaskColumnCount(count) } }
    // The title, XP and due text-size callbacks pass a relative delta to the adjust methods, while
    // the column count is passed as an absolute value.
    val onTaskTitleTextSize: (Int) -> Unit = remember(viewModel) { { delta -> viewModel.adjustTaskTitleTextSize(delta) } }
    val onTaskXpTextSize: (Int) -> Unit = remember(viewModel) { { delta -> viewModel.adjustTaskXPTextSize(delta) } }
    val onTaskDueTextSize: (Int) -> Unit = remember(viewModel) { { delta -> viewModel.adjustTaskDueTextSize(delta) } }
    val onGlobalGlowIntensity: (Float) -> Unit = remember(viewModel) { { multiplier -> viewModel.setGlobalGlowIntensity(multiplier) } }
    val onTaskGridAddButton: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleTaskGridAddButton(enabled) } }

    // triggerHaptic and playSound are passed through as received. Their stability depends on the
    // caller, not on this item.
    VisualSettingsSection(
        state = state,
        onThemeMode = onThemeMode,
        onTaskColumnCount = onTaskColumnCount,
        onTaskTitleTextSize = onTaskTitleTextSize,
        onTaskXpTextSize = onTaskXpTextSize,
        onTaskDueTextSize = onTaskDueTextSize,
        onGlobalGlowIntensity = onGlobalGlowIntensity,
        onTaskGridAddButton = onTaskGridAddButton,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

@Composable
private fun LazyItemScope.backgroundSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Float, HapticPattern) -> Unit,
    playSound: (String, Float) -> Unit,
    isBackgroundGalleryVisible: MutableState<Boolean>
) {
    val onBackgroundBrightness: (Float) -> Unit = remember(viewModel) { { brightness -> viewModel.setBackgroundBrightness(brightness) } }
    val onBackgroundFitMode: (BackgroundFitMode) -> Unit = remember(viewModel) { { mode -> viewModel.setBackgroundFitMode(mode) } }
    val onBackgroundOverlay: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleTaskBackgroundOverlay(enabled) } }
    val onStoreBackgroundOverlay: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleStoreBackgroundOverlay(enabled) } }
    // This bound method reference takes its parameter type from setBackgroundImage. Keying it on
    // viewModel keeps the reference tied to the current view model.
    val onBackgroundImageSelected = remember(viewModel) { viewModel::setBackgroundImage }
    // This remember has no key, so the lambda keeps the MutableState it received on first
    // composition. Callers must pass the same state object on every recomposition for the gallery
    // flag to reach them.
    val onOpenBackgroundGallery: () -> Unit = remember {{
        isBackgroundGalleryVisible.value = true
    }}

    BackgroundSettingsSection(
        state = state,
        onBackgroundBrightness = onBackgroundBrightness,
        onBackgroundFitMode = onBackgroundFitMode,
        onTaskBackgroundOverlay = onBackgroundOverlay,
        onStoreBackgroundOverlay = onStoreBackgroundOverlay,
        onBackgroundImageSelected = onBackgroundImageSelected,
        onOpenBackgroundGallery = onOpenBackgroundGallery,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

@Composable
private fun LazyItemScope.chaosSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Float, HapticPattern) -> Unit,
    playSound: (String, Float) -> Unit
) {
    // The chaos toggles and intensity are set independently here. Any dependency between them is
    // left to the view model.
    val onChaos: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleChaos(enabled) } }
    val onChaosVisuals: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleChaosVisuals(enabled) } }
    val onChaosRewardScaling: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleChaosRewardScaling(enabled) } }
    val onChaosIntensity: (Float) -> Unit = remember(viewModel) { { intensity -> viewModel.setChaosIntensity(intensity) } }

    ChaosSettingsSection(
        state = state,
        onChaos = onChaos,
        onChaosVisuals = onChaosVisuals,
        onChaosRewardScaling = onChaosRewardScaling,
        onChaosIntensity = onChaosIntensity,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

@Composable
private fun LazyItemScope.widgetSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Float, HapticPattern) -> Unit,
    playSound: (String, Float) -> Unit
) {
    val onWidgetGrid: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleWidgetGrid(enabled) } }
    val onWidgetOpacity: (Float) -> Unit = remember(viewModel) { { opacity -> viewModel.setWidgetOpacity(opacity) } }
    val onWidgetDisplayMode: (WidgetDisplayMode) -> Unit = remember(viewModel) { { mode -> viewModel.setWidgetDisplayMode(mode) } }

    WidgetSettingsSection(
        state = state,
        onWidgetGrid = onWidgetGrid,
        onWidgetOpacity = onWidgetOpacity,
        onWidgetDisplayMode = onWidgetDisplayMode,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}
