/*
 * Shows the settings dialog as a shadowed card holding a scrolling list whose rows all come from
 * settingsDialogLazyContent. This function keeps three dialog-local flags (gallery visibility,
 * import confirmation, reset confirmation) and hands them down as mutable state. State, view
 * model, permission objects and haptic, sound and export callbacks are forwarded without change.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.ui.components.DirectionalShadow
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

@Composable
fun SettingsDialog(
    state: MainState,
    viewModel: MainViewModel,
    calendarPermissionHandlers: CalendarPermissionHandlers,
    notificationPermission: NotificationPermissionState,
    triggerHaptic: (Any?, Any?) -> Unit,
    playSound: (Any?, Any?) -> Unit,
    onRequestExportBackup: () -> Unit
) {
    val config = LocalConfiguration.current
    // Landscape only when width strictly exceeds height, so a square screen counts as portrait;
    // for example 800 by 400 dp picks the 0.95 width below.
    val isLandscape = config.screenWidthDp > config.screenHeightDp

    // Background gallery visibility
    val isBackgroundGalleryVisible = remember { mutableStateOf(false) }
    // Like the gallery flag, these start false on each entry into composition, so a pending
    // confirmation does not survive closing and reopening the dialog.
    val showImportConfirm = remember { mutableStateOf(false) }
    val showResetConfirm = remember { mutableStateOf(false) }

    // Modal dimmer
    val dimmerColor = Color.Black.copy(alpha = 0.7f)
    DirectionalShadow(
        shadowColor = dimmerColor,
        blur = 12.dp,
        offsetY = (-4).dp
    ) {
        // On a 400 dp wide portrait screen the card takes 360 dp; the 8 dp padding follows the
        // size modifiers, so it is taken out of that width rather than added to it.
        Card(
            modifier = Modifier
                .fillMaxWidth(if (isLandscape) 0.95f else 0.9f)
                .fillMaxHeight(0.95f)
                .padding(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            LazyColumn(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The flags go down as MutableState objects rather than values, so rows can both
                // read and set them; scope = this gives the helper the LazyColumn's own list scope
                // to add items to.
                settingsDialogLazyContent(
                    isLandscape = isLandscape,
                    triggerHaptic = triggerHaptic,
                    playSound = playSound,
                    state = state,
                    viewModel = viewModel,
                    calendarPermissionHandlers = calendarPermissionHandlers,
                    notificationPermission = notificationPermission,
                    isBackgroundGalleryVisible = isBackgroundGalleryVisible,
                    onRequestExportBackup = onRequestExportBackup,
                    showImportConfirm = showImportConfirm,
                    showResetConfirm = showResetConfirm,
                    scope = this
                )
            }
        }
    }
}
