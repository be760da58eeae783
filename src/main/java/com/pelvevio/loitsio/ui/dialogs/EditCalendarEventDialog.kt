/*
 * Shows a wide modal dialog for editing the title, description and location of the event in
 * state.selectedCalendarEvent, and draws nothing when that is null. The edited text lives in local
 * Compose state seeded from the event, and it reaches the view model only when SAVE passes the
 * three strings to updateCalendarEvent. Dismissing the dialog or pressing CLOSE calls
 * hideEditCalendarEvent, which leaves the local edits unsaved. The write-permission flag decides
 * whether the fields take input and whether SAVE appears, while the event's canModify flag only
 * changes the status message.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.pelvevio.loitsio.ui.components.PixelButton
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

@Composable
fun EditCalendarEventDialog(state: MainState, viewModel: MainViewModel) {
    val event = state.selectedCalendarEvent
    // Returning before Dialog means no window is created at all while no event is selected.
    if (event == null) return

    // Keying on event.id ties the remembered fields to one event: switching the selection to
    // another id re-runs each remember and reseeds the fields, instead of showing the previous
    // event's text. Recomposing with the same id keeps edits in progress.
    key(event.id) {
        // Each field is read from the event once per key, so later changes to this event's values
        // under the same id do not overwrite what is typed.
        var title by remember { mutableStateOf(event.title) }
        var description by remember { mutableStateOf(event.description) }
        var location by remember { mutableStateOf(event.location) }

        // Turning off the platform default width lets the surface's fillMaxWidth(0.92f) set the
        // size, at 92% of the available width.
        Dialog(
            onDismissRequest = viewModel::hideEditCalendarEvent,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .wrapContentHeight()
                    .border(2.dp, state.themeColor, MaterialTheme.shapes.medium),
                shape = MaterialTheme.shapes.medium,
                color = Color.Black.copy(alpha = 0.95f)
            ) {
                // Scrolling keeps the buttons reachable when the content is taller than the
                // window, for example with a long description or the keyboard open.
                Column(
                    modifier = Modifier
                        .padding(20.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "EDIT CALENDAR EVENT",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = state.themeColor
                    )

                    val writeGranted = state.isCalendarWritePermissionGranted
                    val isReadOnly = !event.canModify

                    // The branches are checked in order, so missing permission wins. With
                    // writeGranted false and canModify false, the message is the permission one,
                    // not the read-only warning.
                    val statusMsg = when {
                        !writeGranted -> "Calendar write permission missing."
                        isReadOnly -> "This event is provider-locked (read-only). Edits may fail."
                        else -> "Changes will be saved to your system calendar."
                    }

                    // Muted white appears only when the calendar is writable and the event is
                    // modifiable. Either warning is shown in orange.
                    Text(
                        text = statusMsg,
                        fontSize = 11.sp,
                        color = if (writeGranted && !isReadOnly) Color.White.copy(alpha = 0.6f) else Color(0xFFFF8A65)
                    )

                    // Both the input guard and readOnly follow writeGranted only, so a
                    // provider-locked event still accepts edits when permission is granted.
                    OutlinedTextField(
                        value = title,
                        onValueChange = { if (writeGranted) title = it },
                        label = { Text("Title", color = state.themeColor) },
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = !writeGranted,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = state.themeColor, unfocusedBorderColor = Color.White.copy(0.3f)
                        )
                    )
                    // minLines = 3 keeps the description field at least three lines tall even when
                    // it is empty.
                    OutlinedTextField(
                        value = description,
                        onValueChange = { if (writeGranted) description = it },
                        label = { Text("Description", color = state.themeColor) },
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = !writeGranted,
                        minLines = 3,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = state.themeColor, unfocusedBorderColor = Color.White.copy(0.3f)
                        )
                    )
                    OutlinedTextField(
                        value = location,
                        onValueChange = { if (writeGranted) location = it },
                        label = { Text("Location", color = state.themeColor) },
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = !writeGranted,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = state.themeColor, unfocusedBorderColor = Color.White.copy(0.3f)
                        )
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // CLOSE uses the same callback as onDismissRequest, so both ways out
                        // behave alike.
                        PixelButton(
                            text = "CLOSE",
                            onClick = viewModel::hideEditCalendarEvent,
                            modifier = Modifier.weight(1f),
                            color = Color.DarkGray
                        )
                        // Saving is only offered when the calendar can be written
                        if (writeGranted) {
                            // SAVE sends only the current local strings and not the event. Both
                            // buttons have weight 1f and split the row, and when SAVE is absent
                            // CLOSE, as the only weighted child, fills the whole row.
                            PixelButton(
                                text = "SAVE",
                                onClick = { viewModel.updateCalendarEvent(title, description, location) },
                                modifier = Modifier.weight(1f),
                                color = state.themeColor
                            )
                        }
                    }
                }
            }
        }
    }
}
