/*
 * Exposes the calendar permission prompts as three plain callbacks for the UI and reports their
 * results to the ViewModel. A UI call to a handler launches the system prompt. When the user
 * answers, the launcher's result callback writes each permission's outcome to one of two separate
 * grant flags on the ViewModel. The launchers are registered during composition, so the handlers
 * exist only once this composable has run.
 */
package com.pelvevio.loitsio.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelvevio.loitsio.viewmodel.MainViewModel

/**
 * Holds the launcher callbacks for the three calendar permission prompts:
 *
 * - [requestRead] — single-permission prompt for `READ_CALENDAR`.
 * - [requestWrite] — single-permission prompt for `WRITE_CALENDAR`.
 * - [requestBoth] — multi-permission prompt covering READ + WRITE at
 *   once.
 */
data class CalendarPermissionHandlers(
    val requestRead: () -> Unit,
    val requestWrite: () -> Unit,
    val requestBoth: () -> Unit,
)

/**
 * Builds the calendar permission launchers and wires their callbacks
 * back to the ViewModel's per-direction grant flags.
 */
@Composable
fun rememberCalendarPermissionHandlers(
    viewModel: MainViewModel,
): CalendarPermissionHandlers {
    /**
     * Reports only the READ_CALENDAR outcome, so a denial sets the read flag to false and leaves
     * the write flag untouched.
     */
    val readLauncher: ManagedActivityResultLauncher<String, Boolean> =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { granted -> viewModel.setCalendarPermissionGranted(granted) },
        )

    /**
     * Mirrors the read launcher but feeds the write flag alone.
     */
    val writeLauncher: ManagedActivityResultLauncher<String, Boolean> =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { granted -> viewModel.setCalendarWritePermissionGranted(granted) },
        )

    /**
     * Sets both flags on every result; a permission absent from the map counts as denied because
     * null == true is false, so an empty map clears both flags, and {READ=true, WRITE=false} sets
     * read true and write false.
     */
    val bothLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>> =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
            onResult = { results ->
                viewModel.setCalendarPermissionGranted(
                    results[Manifest.permission.READ_CALENDAR] == true,
                )
                viewModel.setCalendarWritePermissionGranted(
                    results[Manifest.permission.WRITE_CALENDAR] == true,
                )
            },
        )

    /**
     * Key-less remember builds the handlers once; the lambdas stay valid because
     * rememberLauncherForActivityResult returns the same launcher across recompositions.
     */
    return remember {
        CalendarPermissionHandlers(
            requestRead = { readLauncher.launch(Manifest.permission.READ_CALENDAR) },
            requestWrite = { writeLauncher.launch(Manifest.permission.WRITE_CALENDAR) },
            requestBoth = {
                bothLauncher.launch(
                    arrayOf(
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR,
                    ),
                )
            },
        )
    }
}
