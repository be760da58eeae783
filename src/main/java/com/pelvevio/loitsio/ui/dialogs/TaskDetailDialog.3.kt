/*
 * Shows a modal card for viewing and editing one task. On first composition it copies the task's
 * fields and the screen state's reminder, image and timer lists into local snapshot state. It
 * hands those holders to the header actions, to buildTaskDetailList for the scrolling body, and to
 * the footer buttons, which save or complete through the view model. A camera capture is read
 * back, encrypted with imageStore and appended to taskImages. When isCompleted is true, the
 * camera, save and delete controls are hidden and the footer offers only a repeat.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.ui.components.PixelButton
import com.pelvevio.loitsio.ui.components.SaveImageButton
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.materials.ExperimentalHazeMaterialsApi
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalHazeMaterialsApi::class)
@Composable
fun TaskDetailDialog(task: Task, isCompleted: Boolean, state: MainState, blurHazeState: HazeState, viewModel: MainViewModel, soundManager: SoundManager, loitsioAppState: LoitsioAppState, imageStore: EncryptedTaskImageStore) {

    // These remember calls have no keys, so each holder takes its start value once. Later changes
    // to task or state do not reset the user's edits while the dialog stays composed.
    val titleText = remember { mutableStateOf(task.text) }
    // The spread builds a new snapshot list from an array copy, so adding or removing reminders
    // here changes only the dialog's list until a save action reads it.
    val reminders = remember { mutableStateListOf(*state.linkedReminders.toTypedArray()) }
    val descriptionText = remember { mutableStateOf(task.description ?: "") }
    val taskImages = remember { mutableStateListOf(*state.taskImages.toTypedArray()) }
    val taskTimers = remember { mutableStateListOf(*state.taskTimers.toTypedArray()) }

    val dueDate = remember { mutableStateOf(task.dueDateMillis) }
    // Starts as false for every task instead of being read from the task; only the respawn mode
    // and interval are seeded from it.
    val respawn = remember { mutableStateOf(false) }
    // Falls back to "once" when the task stores no respawn mode.
    val respawnMode = remember { mutableStateOf(task.respawnMode ?: "once") }
    val respawnIntervalDays = remember { mutableIntStateOf(task.respawnIntervalDays) }
    // Starts at 0 for every task; the task's own priority is not read here.
    val priority = remember { mutableIntStateOf(0) }
    val categoryText = remember { mutableStateOf(task.category ?: com.pelvevio.loitsio.util.TaskCategoryDefaults.DEFAULT_CATEGORY) }
    val expiresAt = remember { mutableStateOf(task.expiresAtMillis) }
    // This is not remembered, so it is re-read from the task on each recomposition and is passed
    // to the list as is.
    val linkedNotes = task.linkedNotes

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holds the Uri that the TakePicture contract writes into. launchCameraAction receives this
    // holder, and the result callback below proceeds only when it is non-null.
    val pendingCameraUri = remember { mutableStateOf<android.net.Uri?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && pendingCameraUri.value != null) {
            val uri = pendingCameraUri.value!!
            scope.launch {
                try {
                    val inputStream: java.io.InputStream? = context.contentResolver.openInputStream(uri)
                    // If openInputStream returns null, an empty byte array is still encrypted and
                    // added as an image.
                    val bytes = inputStream?.readBytes() ?: byteArrayOf()
                    inputStream?.close()
                    // Only ciphertext from imageStore goes into taskImages, so the list always
                    // holds encrypted bytes. Any exception in opening, reading or encrypting is
                    // printed, and the image is skipped.
                    val encBytes = imageStore.encrypt(bytes)
                    taskImages.add(encBytes)
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
    }

    val isCategoryMenuExpanded = remember { mutableStateOf(false) }
    val existingCategories = state.existingCategories

    val isDatePickerVisible = remember { mutableStateOf(false) }
    val isTimePickerVisible = remember { mutableStateOf(false) }
    val isReminderTimePickerVisible = remember { mutableStateOf(false) }
    val isExpiresDatePickerVisible = remember { mutableStateOf(false) }
    val isExpiresTimePickerVisible = remember { mutableStateOf(false) }

    // This is keyed on state.linkedReminders, so a new list instance recomputes it and discards
    // any offset the user picked. The offset is how long before the due time the first "OLYM"
    // reminder fires. For example, a due time of 10:00 with a trigger at 9:30 gives 1,800,000 ms.
    // A trigger at or after the due time, or a missing due date (treated as 0), clamps to 0. With
    // no OLYM reminder the default is 3,600,000 ms, one hour.
    val reminderOffsetMillis = remember(state.linkedReminders) {
        val olym = state.linkedReminders.firstOrNull { it.reminderType == "OLYM" }
        mutableStateOf(
            if (olym != null) {
                val triggerMillis = olym.scheduledTimeMillis
                val offsetMs = (task.dueDateMillis ?: 0L) - triggerMillis
                if (offsetMs > 0) offsetMs else 0L
            } else {
                1 * 60 * 60 * 1000L
            }
        )
    }
    // This uses the same key and lookup as the offset above. With no OLYM reminder the alarm
    // defaults to enabled; otherwise it takes that reminder's flag.
    val isAlarmEnabled = remember(state.linkedReminders) {
        val olym = state.linkedReminders.firstOrNull { it.reminderType == "OLYM" }
        mutableStateOf(olym == null || olym.isAlarmEnabled)
    }

    // Shared with buildTaskDetailList, which decides what it holds; it is typed Any? and starts as
    // null.
    val editingImage = remember { mutableStateOf<Any?>(null) }

    val locale = state.currentLocale
    val triggerHaptic = rememberHaptic()

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Landscape means the width exceeds the height. On an 800 by 400 dp screen, the card may
        // be up to 760 dp wide and 368 dp tall.
        val isLandscape = maxWidth > maxHeight
        val dialogMaxWidth = if (isLandscape) maxWidth * 0.95f else maxWidth * 0.94f
        val dialogMaxHeight = maxHeight * 0.92f
        Card(
            shape = androidx.compose.ui.graphics.RectangleShape,
            border = BorderStroke(2.dp, Color.White),
            modifier = Modifier
                .widthIn(max = dialogMaxWidth)
                .heightIn(max = dialogMaxHeight)
                .padding(horizontal = 4.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                ),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF3F3A52))
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Details", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        TextButton(onClick = { primaryTaskAction(triggerHaptic, soundManager, state, viewModel, task) }) { Text("A", color = Color.White, style = MaterialTheme.typography.bodyMedium) }

                        // Unlike the "A" action, this one also receives the title and description
                        // holders.
                        TextButton(onClick = { secondaryTaskAction(triggerHaptic, soundManager, state, viewModel, task, titleText, descriptionText) }) { Text("AI", color = Color.White, style = MaterialTheme.typography.bodyMedium) }

                        if (!isCompleted) {
                            IconButton(onClick = { launchCameraAction(context, cameraLauncher, pendingCameraUri) }) { Text("\uD83D\uDCF7", color = Color.White, style = MaterialTheme.typography.titleMedium) }
                        }

                        if (!isCompleted) {
                            // The header save passes the same edit holders as the footer save,
                            // plus the haptic, sound and state arguments that saveTaskEditsAction
                            // does not take.
                            SaveImageButton(onClick = { saveTaskAction(triggerHaptic, soundManager, state, viewModel, task, reminders, titleText, descriptionText, priority, dueDate, categoryText, expiresAt, reminderOffsetMillis, isAlarmEnabled, respawn, respawnMode, respawnIntervalDays) })

                            IconButton(onClick = { deleteTaskAction(triggerHaptic, soundManager, state, viewModel, task) }) { Text("X", color = Color.White, style = MaterialTheme.typography.titleMedium) }
                        }

                        // Exit is shown whether or not the task is completed.
                        IconButton(onClick = { dismissTaskAction(triggerHaptic, soundManager, state, viewModel) }) { Text("Exit", color = Color.White, style = MaterialTheme.typography.titleMedium) }
                    }
                }

                // weight(1f) gives the list only the height left after the header and footer, so
                // the footer stays visible inside the card's height cap.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // All arguments are positional, so their order must match
                    // buildTaskDetailList's parameter list exactly. Several holders share types,
                    // such as the Boolean visibility flags, so a swap would still compile.
                    buildTaskDetailList(
                        isCompleted, taskImages, task, state,
                        titleText, descriptionText, imageStore, context, scope, editingImage,
                        taskTimers, viewModel, isCategoryMenuExpanded, categoryText, existingCategories,
                        triggerHaptic, priority, respawnMode, respawnIntervalDays, respawn,
                        dueDate, locale, isDatePickerVisible, isTimePickerVisible, reminders, isReminderTimePickerVisible,
                        expiresAt, isExpiresDatePickerVisible, isExpiresTimePickerVisible,
                        soundManager,
                        linkedNotes
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    if (!isCompleted) {
                        // The footer save calls saveTaskEditsAction directly with the edit
                        // holders. It passes no haptic or sound arguments, unlike the header save.
                        SaveImageButton(onClick = { saveTaskEditsAction(viewModel, task, reminders, titleText, descriptionText, priority, dueDate, categoryText, expiresAt, reminderOffsetMillis, isAlarmEnabled, respawn, respawnMode, respawnIntervalDays) }, modifier = Modifier.weight(1f))

                        // The detail view is hidden before completeTask runs, and a fixed Offset
                        // is passed along with the task id.
                        PixelButton("Complete", { viewModel.hideTaskDetail(); viewModel.completeTask(task.id, Offset(500f, 1000f)) }, modifier = Modifier.weight(1f), backgroundColor = Color(0xFF00C853), vibrationEnabled = state.isVibrationEnabled, hapticIntensity = state.hapticIntensity, onSound = { id -> playCompleteSound(soundManager, state, id) })
                    } else {
                        // Completed tasks get only this button, which hides the dialog and passes
                        // the whole task to repeatCompletedTask.
                        PixelButton("Repeat Quest", { viewModel.hideTaskDetail(); viewModel.repeatCompletedTask(task) }, modifier = Modifier.weight(1f), backgroundColor = Color(0xFF1976D2), vibrationEnabled = state.isVibrationEnabled, hapticIntensity = state.hapticIntensity, onSound = { id -> playRepeatSound(soundManager, state, id) })
                    }
                }

            }
        }
    }
}
