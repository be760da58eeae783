/*
 * Hosts the focus feature by building a FocusViewModel from the passed repositories, DAO and
 * callbacks and collecting its UI state. One of four sub-screens is shown, in this order of
 * precedence: a finished run's result, the setup form, the running timer, or the run picker. Each
 * sub-screen reports user actions back to the view model, whose new state then chooses the next
 * screen. A partial-cancel dialog can sit over any of them while a cancel is pending, and the
 * calendar permission flag is pushed into the view model whenever it changes.
 */
package com.pelvevio.loitsio.ui.screens

import android.app.Application
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevio.loitsio.data.local.CompletedEventDao
import com.pelvevio.loitsio.domain.model.FocusTarget
import com.pelvevio.loitsio.domain.repository.CalendarEventRepository
import com.pelvevio.loitsio.domain.repository.TaskRepository
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.viewmodel.FocusViewModel
import com.pelvevio.loitsio.viewmodel.MainState

@Composable
fun FocusScreen(
    taskRepository: TaskRepository,
    calendarEventRepository: CalendarEventRepository,
    completedEventDao: CompletedEventDao,
    isCalendarPermissionGranted: Boolean,
    state: MainState,
    triggerHaptic: (Long, HapticType) -> Unit = { _, _ -> },
    onXpEarned: (Int) -> Unit = {},
    onFocusCompleted: (Int) -> Unit = {}
) {
    // The application context of an Android app is its Application, and FocusViewModel takes an
    // Application rather than a Context.
    val context = LocalContext.current.applicationContext as Application
    // The factory ignores modelClass and always builds a FocusViewModel. viewModel() calls create
    // only when its store has no instance yet, so the repositories and callbacks captured on that
    // first call stay in use even if later recompositions pass new ones.
    val viewModel: FocusViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast to T cannot be checked because of type erasure.
            @Suppress("UNCHECKED_CAST")
            return FocusViewModel(
                application = context,
                taskRepository = taskRepository,
                calendarEventRepository = calendarEventRepository,
                completedEventDao = completedEventDao,
                onXpEarned = onXpEarned,
                onFocusCompleted = onFocusCompleted
            ) as T
        }
    })
    // Each new state emitted by the view model triggers a recomposition that re-runs the branch
    // selection below.
    val uiState by viewModel.uiState.collectAsState()
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Keyed on the flag, so this runs on first composition and again only when the permission
    // value changes, not on every recomposition.
    LaunchedEffect(isCalendarPermissionGranted) {
        viewModel.setCalendarPermissionGranted(isCalendarPermissionGranted)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Branch order decides what wins: a pending result hides setup and an active run, and the
        // timer shows only once setup is hidden.
        when {
            // uiState is a delegated local, so the null check above cannot smart-cast and the
            // value is re-read with !!. Both buttons clear the result, and the next state then
            // selects the screen.
            uiState.lastResult != null -> FocusResultScreen(
                result = uiState.lastResult!!,
                isHapticEnabled = state.isVibrationEnabled,
                hapticIntensity = state.hapticIntensity,
                isLandscape = isLandscape,
                onContinue = viewModel::clearResult,
                onFinish = viewModel::clearResult
            )

            // setupRun is read with !!, so setupRun must be set whenever isSetupVisible is true.
            // onConfirm passes the target and description from the uiState of the composition that
            // built the lambda.
            uiState.isSetupVisible -> FocusSetupScreen(
                setupRun = uiState.setupRun!!,
                availableTasks = uiState.availableTasks,
                availableEvents = uiState.availableEvents,
                completedEventIds = uiState.completedEventIds,
                selectedTarget = uiState.selectedTarget,
                customDescription = uiState.customDescription,
                onTargetSelected = { target: FocusTarget ->
                    triggerHaptic(25L, HapticType.UI)
                    viewModel.onTargetSelected(target)
                },
                onDescriptionChanged = viewModel::onDescriptionChanged,
                onSetupRunChanged =             { viewModel.onSetupRunChanged(it) },
                onConfirm = { runToStart -> viewModel.startRun(runToStart, uiState.selectedTarget, uiState.customDescription) },
                onCancel = {
                    triggerHaptic(25L, HapticType.UI)
                    viewModel.onCancelSetup()
                },
                isHapticEnabled = state.isVibrationEnabled,
                hapticIntensity = state.hapticIntensity,
                isLandscape = isLandscape
            )

            // Progress is remaining time over run length, clamped to 0..1 and falling toward 0.
            // For example, 30000 ms left of 120000 gives 0.25. A missing run divides by 1 ms.
            uiState.activeRun != null -> ActiveFocusRun(
                uiState = uiState,
                onPause = viewModel::pause,
                onResume = viewModel::resume,
                onCancel = viewModel::requestCancel,
                isHapticEnabled = state.isVibrationEnabled,
                hapticIntensity = state.hapticIntensity,
                progress = (uiState.remainingMillis / (uiState.activeRun?.durationMillis ?: 1L).toFloat()).coerceIn(0f, 1f),
                isLandscape = isLandscape
            )

            else -> FocusRunSelection(uiState, isLandscape) { runConfig ->
                triggerHaptic(35L, HapticType.UI)
                // A stronger 35 ms tick marks picking a run, compared with 25 ms for ordinary UI
                // taps.
                viewModel.onRunSelected(runConfig)
            }
        }

        // This is drawn after the when inside the same Box, so it layers over whichever sub-screen
        // is showing. Claiming partial XP gives an 80 ms haptic, while declining gives 35 ms.
        if (uiState.pendingPartialClaim) {
            FocusPartialCancelDialog(
                onConfirmPartial = {
                    triggerHaptic(80L, HapticType.Tasks)
                    viewModel.confirmCancel(claimXp = true)
                },
                onConfirmNoPartial = {
                    triggerHaptic(35L, HapticType.Tasks)
                    viewModel.confirmCancel(claimXp = false)
                },
                onDismiss = {
                    triggerHaptic(25L, HapticType.UI)
                    viewModel.dismissCancelDialog()
                }
            )
        }
    }
}
