/*
 * Shows one selected task in a dialog where it can be edited, completed, repeated, cloned, deleted
 * or turned into a note. TaskDetailDialog looks for the task among the active tasks first, then
 * among the completed ones. It keeps editable copies of the task's fields in state keyed by the
 * task id. The body composables draw those copies, and the picker and image-editor dialogs appear
 * beside the main Dialog while their flags are set. Title, description, category, priority, dates,
 * reminders and respawn settings stay local until Save. Subtasks, timers, attachments and notes
 * change at once through the view model or image store.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.domain.model.Note
import com.pelvevio.loitsio.domain.model.Reminder
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.ui.components.DirectionalShadow
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.ImageEditorDialog
import com.pelvevio.loitsio.ui.components.PixelButton
import com.pelvevio.loitsio.ui.components.RespawnScheduleSelector
import com.pelvevio.loitsio.ui.components.SaveImageButton
import com.pelvevio.loitsio.ui.components.TimePickerDialog
import com.pelvevio.loitsio.ui.components.rememberHapticTrigger
import com.pelvevio.loitsio.util.CameraCapture
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes nothing when the selected id matches no task. The edit state below is remembered with
 * task.id as key, so choosing another task resets every field to that task's values.
 * Recompositions for the same task keep what the user typed, even when state.tasks changes
 * underneath. The five picker dialogs and the image editor are composed after the main Dialog
 * rather than inside its content, and each is drawn only while its flag or state is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskDetailDialog(
    state: MainState,
    completedTasks: List<Task>,
    viewModel: MainViewModel,
    soundManager: SoundManager,
) {
    // Active tasks are searched first, and completedTasks is consulted only when no active entry
    // has the selected id. An id found in both lists therefore resolves to the active task, and
    // the dialog stays editable.
    val activeTask = state.tasks.firstOrNull { it.task.id == state.selectedTaskId }
    val completedTask =
        if (activeTask == null) completedTasks.firstOrNull { it.id == state.selectedTaskId } else null
    // Returns from the composable when neither list holds the id. Nothing below runs, so no effect
    // is launched and no dialog is drawn.
    val task =
        activeTask?.task
            ?: completedTask
            ?: return
    // Drives every read-only switch in the dialog. When true, the text fields become read-only and
    // the buttons that change the task are hidden or disabled. A camera result arriving while it
    // is true is also ignored.
    val isCompleted = completedTask != null
    val context = LocalContext.current
    // A single image store is created for this composition. It has no task-id key, so it serves
    // the attachments of whichever task is selected.
    val imageStore = remember { EncryptedTaskImageStore(context) }
    val scope = rememberCoroutineScope()
    // Keyed by task.id, so a newly selected task starts with an empty list. The LaunchedEffect
    // below fills it from the database.
    val taskImages = remember(task.id) { mutableStateListOf<TaskImageEntity>() }
    // Set by an attachment's "Notes" button and cleared when the image editor is dismissed. While
    // it holds an image, the editor block at the end of this function is composed.
    val editingImage = remember { mutableStateOf<TaskImageEntity?>(null) }
    val taskTimers = remember(task.id) { mutableStateListOf<TaskTimerEntity>() }

    // Camera support
    val pendingCameraUri =
        remember(task.id) {
            // The capture target of the camera intent in flight; null when none is.
            mutableStateOf<android.net.Uri?>(null)
        }
    // The result callback reads pendingCameraUri, which cameraClick sets just before launching the
    // camera. That is how the photo's location is known when the camera activity returns.
    val cameraLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            taskDetailCameraResult(isCompleted, scope, pendingCameraUri, imageStore, task, context, taskImages, result)
        }

    // Reruns whenever the selected task changes. Both lists are cleared first, so the previous
    // task's entries are gone before the new ones are added. The lists are then refilled from the
    // task image DAO and from the view model's timer loader.
    LaunchedEffect(task.id) {
        taskImages.clear()
        val dao = LoitsioDatabase.getInstance(context).taskImageDao()
        taskImages.addAll(dao.forTask(task.id))

        // Load timers
        taskTimers.clear()
        // Timers are loaded after the images in the same coroutine, so they appear only once the
        // image query has returned.
        taskTimers.addAll(viewModel.loadTaskTimers(task.id))
    }

    // Timer updater
    LaunchedEffect(taskTimers.map { it.isRunning }) {
        // The effect key is the list of running flags. Starting, stopping, adding or removing a
        // timer therefore cancels this loop and starts a fresh one. When no timer is running, the
        // loop exits at once and nothing ticks.
        while (taskTimers.any { it.isRunning }) {
            delay(1000)
            // Puts every element back unchanged. Setting an equal element is no write to the
            // snapshot list, but clearing and refilling it is, so anything reading the timers
            // recomposes once a second while a timer runs.
            val unchanged = taskTimers.toList()
            taskTimers.clear()
            taskTimers.addAll(unchanged)
        }
    }

    // Linked notes are fetched from the view model on each recomposition rather than remembered.
    // Each pass sees whatever the view model returns at that moment.
    val linkedNotes = viewModel.getNotesForTask(state.selectedTaskId ?: "")

    // These are local copies of the task's editable fields. Editing them changes nothing outside
    // the dialog until saveClick passes them to updateTaskDetails. Each copy is keyed by task.id,
    // so selecting a different task reloads them.
    val titleText = remember(task.id) { mutableStateOf(task.title) }
    val descriptionText = remember(task.id) { mutableStateOf(task.description) }
    val categoryText = remember(task.id) { mutableStateOf(task.category) }
    val priority = remember(task.id) { mutableIntStateOf(task.priority) }
    val dueDate = remember(task.id) { mutableStateOf(task.dueDate) }
    val expiresAt = remember(task.id) { mutableStateOf(task.expiresAt) }
    val respawn = remember(task.id) { mutableStateOf(task.respawn) }
    val respawnMode = remember(task.id) { mutableStateOf(task.respawnMode) }
    val respawnIntervalDays = remember(task.id) { mutableIntStateOf(task.respawnIntervalDays) }
    // The reminders are copied into a snapshot list. Adding, toggling or removing a reminder
    // changes only this copy; the task's own list stays as it was until Save.
    val reminders = remember(task.id) { mutableStateListOf<Reminder>().apply { addAll(task.reminders) } }
    // No control in this dialog writes these two values, so Save hands back what the task already
    // held.
    val reminderOffsetMillis = remember(task.id) { mutableStateOf(task.reminderOffsetMillis) }
    val isAlarmEnabled = remember(task.id) { mutableStateOf(task.isAlarmEnabled) }
    // Remembered without a task-id key, so it survives a change of selection as long as the dialog
    // stays composed.
    val isCategoryMenuExpanded = remember { mutableStateOf(false) }

    // Extract existing categories dynamically
    val existingCategories =
        remember(state.tasks, completedTasks) {
            // The defaults are always offered. The categories of all active and completed tasks
            // are added, duplicates are dropped and the result is sorted. String ordering puts
            // upper-case letters first, so a custom "garden" sorts after "Work". The list is
            // recomputed only when either task list changes.
            val defaults = listOf("General", "Work", "Personal", "Quest", "Health", "Social", "Study", "Hobby")
            val customCats = (state.tasks.map { it.task.category } + completedTasks.map { it.category })
            (defaults + customCats).distinct().sorted()
        }

    // States for picker dialogs
    var isDatePickerVisible = remember { mutableStateOf(false) }
    // These five flags are each set by a chip or a confirm button and read further down to decide
    // which picker dialog is drawn. The due-date and expiry flows chain the date step to the time
    // step by switching one flag off and the next one on.
    var isTimePickerVisible = remember { mutableStateOf(false) }
    var isExpiresDatePickerVisible = remember { mutableStateOf(false) }
    var isExpiresTimePickerVisible = remember { mutableStateOf(false) }
    var isReminderTimePickerVisible = remember { mutableStateOf(false) }

    val configuration = LocalConfiguration.current
    // The first of the configuration's locales formats every date shown in the dialog and is used
    // for the quick-pick chips' same-day check.
    val locale = configuration.locales[0]

    // Haptic feedback trigger
    val hapticTrigger = rememberHapticTrigger(state, HapticType.UI)

    // Dismissing the dialog by tapping outside or pressing back hides it without saving. Only the
    // Save button writes the edited fields to the task.
    Dialog(onDismissRequest = { viewModel.hideTaskDetail() }) {
        taskDetailDialogBody(
            isCompleted = isCompleted,
            titleText = titleText,
            state = state,
            descriptionText = descriptionText,
            taskImages = taskImages,
            imageStore = imageStore,
            context = context,
            scope = scope,
            viewModel = viewModel,
            task = task,
            taskTimers = taskTimers,
            categoryText = categoryText,
            existingCategories = existingCategories,
            triggerHaptic = hapticTrigger,
            priority = priority,
            respawn = respawn,
            respawnMode = respawnMode,
            respawnIntervalDays = respawnIntervalDays,
            dueDate = dueDate,
            locale = locale,
            reminders = reminders,
            expiresAt = expiresAt,
            soundManager = soundManager,
            linkedNotes = linkedNotes,
            pendingCameraUri = pendingCameraUri,
            cameraLauncher = cameraLauncher,
            reminderOffsetMillis = reminderOffsetMillis,
            isAlarmEnabled = isAlarmEnabled,
            editingImage = editingImage,
            isCategoryMenuExpanded = isCategoryMenuExpanded,
            isDatePickerVisible = isDatePickerVisible,
            isTimePickerVisible = isTimePickerVisible,
            isReminderTimePickerVisible = isReminderTimePickerVisible,
            isExpiresDatePickerVisible = isExpiresDatePickerVisible,
            isExpiresTimePickerVisible = isExpiresTimePickerVisible,
        )
    }

    // Date Picker Dialog
    if (isDatePickerVisibleOf(isDatePickerVisible)) {
        // The picker is seeded with the due date, or with the current time when no due date is
        // set. The chosen day is written to dueDate only when the confirm button is pressed.
        val datePickerState =
            rememberDatePickerState(
                initialSelectedDateMillis = DateFormatter.toDatePickerMillis(dueDateOf(dueDate) ?: System.currentTimeMillis()),
            )
        // Confirming moves on to the time picker. The dismiss request and the cancel button only
        // close the picker and leave dueDate unchanged.
        DatePickerDialog(
            onDismissRequest = { setIsDatePickerVisible(isDatePickerVisible, false) },
            confirmButton = {
                DatePickerConfirmButton(
                    triggerHaptic = hapticTrigger,
                    datePickerState = datePickerState,
                    dueDateDelegate = dueDate,
                    isDatePickerVisibleDelegate = isDatePickerVisible,
                    isTimePickerVisibleDelegate = isTimePickerVisible,
                )
            },
            dismissButton = {
                DatePickerDismissButton(
                    triggerHaptic = hapticTrigger,
                    isDatePickerVisible = isDatePickerVisible,
                )
            },
            content = { DatePickerContent(datePickerState) },
        )
    }

    // Time Picker Dialog
    if (isTimePickerVisibleOf(isTimePickerVisible)) {
        // A Calendar starts at the current time, so with no due date the time picker opens at the
        // current hour and minute. Otherwise it opens at the due date's hour and minute in the
        // device's time zone.
        val cal =
            Calendar.getInstance().apply {
                dueDateOf(dueDate)?.let { timeInMillis = it }
            }
        val timePickerState =
            rememberTimePickerState(
                initialHour = cal.get(Calendar.HOUR_OF_DAY),
                initialMinute = cal.get(Calendar.MINUTE),
            )

        // The confirm button replaces only the hour and minute of the due date and keeps its day.
        TimePickerDialog(
            onDismissRequest = { setIsTimePickerVisible(isTimePickerVisible, false) },
            confirmButton = {
                TimePickerConfirmButton(
                    triggerHaptic = hapticTrigger,
                    dueDate = dueDate,
                    timePickerState = timePickerState,
                    isTimePickerVisible = isTimePickerVisible,
                )
            },
            dismissButton = {
                TimePickerDismissButton(
                    triggerHaptic = hapticTrigger,
                    isTimePickerVisible = isTimePickerVisible,
                )
            },
            content = {
                TimePickerContent(timePickerState)
            },
        )
    }

    // Reminder Time Picker Dialog
    if (isReminderTimePickerVisibleOf(isReminderTimePickerVisible)) {
        // These states are remembered inside the visibility check, so they are dropped when the
        // reminder flow closes. Each new "+ Reminder" therefore starts again at the date step with
        // an empty label. The day starts from the due date if one is set, otherwise from the
        // current time.
        val reminderDate =
            remember {
                mutableLongStateOf(dueDateOf(dueDate) ?: System.currentTimeMillis())
            }
        val isReminderDatePickerVisible = remember { mutableStateOf(true) }
        val isReminderActualTimePickerVisible = remember { mutableStateOf(false) }
        val reminderLabel = remember { mutableStateOf("") }
        // The alarm box starts ticked only when the third priority chip, P3, is selected. The user
        // can change it before confirming.
        val isAlarm =
            remember {
                mutableStateOf(priorityOf(priority) == 3)
            }

        // The date and time steps share this block. The date picker shows first; its confirm
        // button hides it and raises the time flag, so the else branch is taken on the next
        // composition.
        if (getReminderDatePickerVisible(isReminderDatePickerVisible)) {
            val datePickerState =
                rememberDatePickerState(
                    initialSelectedDateMillis = DateFormatter.toDatePickerMillis(getReminderDate(reminderDate)),
                )
            // Dismissing the date step closes the whole reminder flow. This step has no separate
            // dismiss button.
            DatePickerDialog(
                onDismissRequest = { setIsReminderTimePickerVisible(isReminderTimePickerVisible, false) },
                confirmButton = {
                    ReminderDateConfirmButton(
                        triggerHaptic = hapticTrigger,
                        datePickerState = datePickerState,
                        reminderDate = reminderDate,
                        isReminderDatePickerVisible = isReminderDatePickerVisible,
                        isReminderActualTimePickerVisible = isReminderActualTimePickerVisible,
                    )
                },
                content = { ReminderDatePickerContent(datePickerState) },
            )
        } else if (getReminderActualTimePickerVisible(isReminderActualTimePickerVisible)) {
            // The time picker opens at its default hour and minute, not at the due date's time.
            val timePickerState = rememberTimePickerState()
            TimePickerDialog(
                onDismissRequest = { setIsReminderTimePickerVisible(isReminderTimePickerVisible, false) },
                confirmButton = {
                    ReminderTimeConfirmButton(
                        triggerHaptic = hapticTrigger,
                        timePickerState = timePickerState,
                        reminders = reminders,
                        task = task,
                        reminderDate = reminderDate,
                        reminderLabel = reminderLabel,
                        isAlarm = isAlarm,
                        isReminderTimePickerVisible = isReminderTimePickerVisible,
                    )
                },
                dismissButton = {
                    ReminderTimeDismissButton(
                        triggerHaptic = hapticTrigger,
                        isReminderTimePickerVisible = isReminderTimePickerVisible,
                    )
                },
                content = {
                    TimePickerContent(
                        timePickerState = timePickerState,
                        reminderLabel = reminderLabel,
                        isAlarm = isAlarm,
                    )
                },
            )
        }
    }

    // The expiry pickers mirror the due-date pair. The date picker is seeded from expiresAt or the
    // current time, and its confirm button opens the expiry time picker next.
    if (isExpiresDatePickerVisibleOf(isExpiresDatePickerVisible)) {
        val datePickerState =
            rememberDatePickerState(
                initialSelectedDateMillis = DateFormatter.toDatePickerMillis(expiresAtOf(expiresAt) ?: System.currentTimeMillis()),
            )
        DatePickerDialog(
            onDismissRequest = { setIsExpiresDatePickerVisible(isExpiresDatePickerVisible, false) },
            confirmButton = {
                ExpiresDatePickerConfirmButton(
                    triggerHaptic = hapticTrigger,
                    datePickerState = datePickerState,
                    expiresAt = expiresAt,
                    isExpiresDatePickerVisible = isExpiresDatePickerVisible,
                    isExpiresTimePickerVisible = isExpiresTimePickerVisible,
                )
            },
            dismissButton = {
                ExpiresDatePickerCancelButton(
                    triggerHaptic = hapticTrigger,
                    isExpiresDatePickerVisible = isExpiresDatePickerVisible,
                )
            },
            content = { ExpiresDatePickerContent(datePickerState, this) },
        )
    }

    // Uses the same Calendar seeding as the due-date time picker, read from expiresAt.
    // timeSetButton then keeps the day and replaces the hour and minute.
    if (isExpiresTimePickerVisibleOf(isExpiresTimePickerVisible)) {
        val cal =
            Calendar.getInstance().apply {
                expiresAtOf(expiresAt)?.let { timeInMillis = it }
            }
        val timePickerState =
            rememberTimePickerState(
                initialHour = cal.get(Calendar.HOUR_OF_DAY),
                initialMinute = cal.get(Calendar.MINUTE),
            )
        TimePickerDialog(
            onDismissRequest = { setIsExpiresTimePickerVisible(isExpiresTimePickerVisible, false) },
            confirmButton = {
                timeSetButton(
                    triggerHaptic = hapticTrigger,
                    expiresAt = expiresAt,
                    timePickerState = timePickerState,
                    isExpiresTimePickerVisible = isExpiresTimePickerVisible,
                )
            },
            dismissButton = {
                cancelButton(
                    triggerHaptic = hapticTrigger,
                    isExpiresTimePickerVisible = isExpiresTimePickerVisible,
                )
            },
            content = {
                timePickerContent(timePickerState)
            },
        )
    }

    // Composed while an attachment is being edited. The decrypted bytes are read once per image
    // id, and a failed read gives null.
    editingImageOf(editingImage)?.let { image ->
        val bytes = remember(image.id) { runCatching { imageStore.open(image.encryptedFileName) }.getOrNull() }
        // When the bytes could not be read, nothing is drawn here.
        if (bytes != null) {
            // Dismissing clears editingImage, which removes this block on the next composition.
            val onImageEditorDismissDetail = { setEditingImage(editingImage,null) }

            // Saving passes the edited bytes to editedImageCallback. It launches saveEditedImage
            // in the dialog's scope with the attachment, the image list and editingImage.
            val onImageEditorSaveDetail =
                { edited: ByteArray ->
                    editedImageCallback(
                        scope,
                        imageStore,
                        image,
                        context,
                        taskImages,
                        editingImage,
                        edited,
                    )
                }

            // The editor works on the decrypted bytes read above. Nothing reaches storage until
            // its save callback fires.
            ImageEditorDialog(
                bytes = bytes,
                onDismiss = onImageEditorDismissDetail,
                onSave = onImageEditorSaveDetail,
            )
        }
    }
}

/**
 * Plain getters and setters over the dialog's MutableState holders. They let non-composable
 * helpers read and write the same state the composables observe.
 */
private fun editingImageOf(state: MutableState<TaskImageEntity?>): TaskImageEntity? = state.value
internal fun setEditingImage(state: MutableState<TaskImageEntity?>, value: TaskImageEntity?) { state.value = value }

private fun pendingCameraUriOf(state: MutableState<Uri?>): Uri? = state.value
private fun setPendingCameraUri(state: MutableState<Uri?>, value: Uri?) { state.value = value }

/** Consumes the pending camera URI and stores the photo when the capture succeeded on an open task. */
private fun taskDetailCameraResult(
    isCompleted: Boolean, scope: CoroutineScope, pendingCameraUri: MutableState<Uri?>,
    imageStore: EncryptedTaskImageStore, task: Task, context: Context, taskImages: SnapshotStateList<TaskImageEntity>,
    result: ActivityResult
) {
        // The pending URI is cleared before the result is checked, so a cancelled or failed
        // capture leaves nothing behind for the next launch.
        val capturedUri = pendingCameraUriOf(pendingCameraUri)
        setPendingCameraUri(pendingCameraUri, null)
        // The photo is imported only when the camera reported success, a URI was pending and the
        // task is still open. The import runs in a coroutine, not inside the result callback
        // itself.
        if (result.resultCode == Activity.RESULT_OK && capturedUri != null && !isCompleted) {
            scope.launch { importCapturedImage(imageStore, capturedUri, task, context, taskImages) }
        }
}

/**
 * Getters and setters for the task's editable fields, used by the save and picker handlers to read
 * and write the remembered copies.
 */
private fun titleTextOf(state: MutableState<String>): String = state.value
private fun setTitleText(state: MutableState<String>, value: String) { state.value = value }
private fun descriptionTextOf(state: MutableState<String>): String = state.value
private fun setDescriptionText(state: MutableState<String>, value: String) { state.value = value }
private fun categoryTextOf(state: MutableState<String>): String = state.value
private fun setCategoryText(state: MutableState<String>, value: String) { state.value = value }
private fun priorityOf(state: MutableIntState): Int = state.intValue
private fun setPriority(state: MutableIntState, value: Int) { state.intValue = value }
private fun dueDateOf(state: MutableState<Long?>): Long? = state.value
private fun setDueDate(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun expiresAtOf(state: MutableState<Long?>): Long? = state.value
private fun setExpiresAt(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun respawnOf(state: MutableState<Boolean>): Boolean = state.value
private fun setRespawn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun respawnModeOf(state: MutableState<TaskRespawnMode>): TaskRespawnMode = state.value
private fun setRespawnMode(state: MutableState<TaskRespawnMode>, value: TaskRespawnMode) { state.value = value }
private fun respawnIntervalDaysOf(state: MutableIntState): Int = state.intValue
private fun setRespawnIntervalDays(state: MutableIntState, value: Int) { state.intValue = value }
private fun reminderOffsetMillisOf(state: MutableState<Long?>): Long? = state.value
private fun setReminderOffsetMillis(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun isAlarmEnabledOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsAlarmEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Getters and setters for the menu and picker visibility flags. A true value makes
 * TaskDetailDialog draw the matching dialog on the next composition.
 */
private fun isCategoryMenuExpandedOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsCategoryMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDatePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsDatePickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isTimePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsTimePickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isExpiresDatePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsExpiresDatePickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isExpiresTimePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsExpiresTimePickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isReminderTimePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsReminderTimePickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Lays out the dialog card as a fixed header row, a scrolling field list and a fixed footer. It
 * remembers no state of its own. Every holder comes from TaskDetailDialog, so the click handlers
 * write straight into the shared state.
 */
@Composable
internal fun taskDetailDialogBody(
    isCompleted: Boolean, titleText: MutableState<String>, state: MainState, descriptionText: MutableState<String>,
    taskImages: SnapshotStateList<TaskImageEntity>, imageStore: EncryptedTaskImageStore, context: Context,
    scope: CoroutineScope, viewModel: MainViewModel, task: Task, taskTimers: SnapshotStateList<TaskTimerEntity>, categoryText: MutableState<String>,
    existingCategories: List<String>, triggerHaptic: (Long) -> Unit, priority: MutableIntState,
    respawn: MutableState<Boolean>, respawnMode: MutableState<TaskRespawnMode>,
    respawnIntervalDays: MutableIntState, dueDate: MutableState<Long?>,
    locale: Locale, reminders: SnapshotStateList<Reminder>,
    expiresAt: MutableState<Long?>, soundManager: SoundManager, linkedNotes: List<Note>,
    pendingCameraUri: MutableState<Uri?>, cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    reminderOffsetMillis: MutableState<Long?>, isAlarmEnabled: MutableState<Boolean>,
    editingImage: MutableState<TaskImageEntity?>, isCategoryMenuExpanded: MutableState<Boolean>,
    isDatePickerVisible: MutableState<Boolean>, isTimePickerVisible: MutableState<Boolean>,
    isReminderTimePickerVisible: MutableState<Boolean>, isExpiresDatePickerVisible: MutableState<Boolean>,
    isExpiresTimePickerVisible: MutableState<Boolean>
) {
    DirectionalShadow(shadowColor = Color.Black.copy(alpha = 0.75f), blurRadius = 14.dp, offsetY = (-6).dp) {
        // The card fills at most 90 percent of the height available to it. With the list weighted
        // below, the header and footer stay in view while the fields scroll.
        Card(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.95f))
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Header: clone ("A"), a note from the title and description ("AI"), camera,
                // delete and close; a completed task offers no camera or delete.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Details", color = Color.White, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                    // Clones the task as stored, not the values currently typed in the fields, and
                    // then closes the dialog.
                    TextButton(onClick = { cloneTaskClick(triggerHaptic, soundManager, state, viewModel, task) }) { Text("A", color = Color.White) }
                    TextButton(onClick = { saveNoteClick(triggerHaptic, soundManager, state, viewModel, task, titleText, descriptionText) }) { Text("AI", color = Color.White) }
                    if (!isCompleted) {
                        // The camera and delete buttons exist only for open tasks, matching the
                        // isCompleted guard in taskDetailCameraResult.
                        IconButton(onClick = { cameraClick(context, cameraLauncher, pendingCameraUri) }) { Text("\uD83D\uDCF7") }
                        IconButton(onClick = { deleteClick(triggerHaptic, soundManager, state, viewModel, task) }) { Text("X", color = Color.White) }
                    }
                    IconButton(onClick = { cancelClick(triggerHaptic, soundManager, state, viewModel) }) { Text("Exit", color = Color.White) }
                }
                // weight(1f) gives the list the height the header and footer leave free. A long
                // task therefore scrolls inside the card instead of pushing the buttons out of
                // view.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    taskDetailContent(
                        isCompleted = isCompleted, state = state, viewModel = viewModel, titleText = titleText, categoryText = categoryText,
                        descriptionText = descriptionText, priority = priority, dueDate = dueDate, isDatePickerVisible = isDatePickerVisible,
                        isTimePickerVisible = isTimePickerVisible, respawn = respawn, taskImages = taskImages, reminders = reminders,
                        linkedNotes = linkedNotes, taskTimers = taskTimers, isReminderTimePickerVisible = isReminderTimePickerVisible,
                        expiresAt = expiresAt, isExpiresDatePickerVisible = isExpiresDatePickerVisible,
                        isExpiresTimePickerVisible = isExpiresTimePickerVisible, respawnMode = respawnMode,
                        respawnIntervalDays = respawnIntervalDays, isCategoryMenuExpanded = isCategoryMenuExpanded,
                        existingCategories = existingCategories, editingImage = editingImage, locale = locale, context = context,
                        task = task, imageStore = imageStore, triggerHaptic = triggerHaptic, soundManager = soundManager, scope = scope
                    )
                }
                // Footer: save, then complete an open task or repeat a completed one; the dialog
                // closes before either starts.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (!isCompleted) {
                        SaveImageButton(onClick = { saveClick(triggerHaptic, soundManager, state, viewModel, task, reminders, titleText, descriptionText, priority, dueDate, categoryText, expiresAt, reminderOffsetMillis, isAlarmEnabled, respawn, respawnMode, respawnIntervalDays) }, modifier = Modifier.weight(1f))
                        // Completing closes the dialog first, and unsaved field edits are not sent
                        // anywhere. completeTask receives only the task id and a fixed offset.
                        PixelButton("Complete", { viewModel.hideTaskDetail(); viewModel.completeTask(task.id, Offset(500f, 1000f)) }, modifier = Modifier.weight(1f), backgroundColor = Color(0xFF00C853), state = state, onSound = { id -> playSelectedSound(soundManager, state, id) })
                    } else {
                        // Passes the completed task as stored to repeatCompletedTask, after the
                        // dialog has been hidden.
                        PixelButton("Repeat Quest", { viewModel.hideTaskDetail(); viewModel.repeatCompletedTask(task) }, modifier = Modifier.weight(1f), backgroundColor = Color(0xFF1976D2), state = state, onSound = { id -> playSelectedSound(soundManager, state, id) })
                    }
                }
            }
        }
    }
}

// Fills the lazy list body of the task detail dialog: the header fields, the due and expiry rows,
// reminders, the subtask list and linked notes.
private fun LazyListScope.taskDetailContent(
    isCompleted: Boolean,
    state: MainState,
    viewModel: MainViewModel,
    titleText: MutableState<String>,
    categoryText: MutableState<String>,
    descriptionText: MutableState<String>,
    priority: MutableIntState,
    dueDate: MutableState<Long?>,
    isDatePickerVisible: MutableState<Boolean>,
    isTimePickerVisible: MutableState<Boolean>,
    respawn: MutableState<Boolean>,
    taskImages: SnapshotStateList<TaskImageEntity>,
    reminders: SnapshotStateList<Reminder>,
    linkedNotes: List<Note>,
    taskTimers: SnapshotStateList<TaskTimerEntity>,
    isReminderTimePickerVisible: MutableState<Boolean>,
    expiresAt: MutableState<Long?>,
    isExpiresDatePickerVisible: MutableState<Boolean>,
    isExpiresTimePickerVisible: MutableState<Boolean>,
    respawnMode: MutableState<TaskRespawnMode>,
    respawnIntervalDays: MutableIntState,
    isCategoryMenuExpanded: MutableState<Boolean>,
    existingCategories: List<String>,
    editingImage: MutableState<TaskImageEntity?>,
    locale: Locale,
    context: Context,
    task: Task,
    imageStore: EncryptedTaskImageStore,
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    scope: CoroutineScope
) {
    // Completed notice banner
    if (isCompleted) {
        // The banner is the list's first item, so the read-only notice is seen before any field.
        item { TaskCompletedBanner() }
    }

    // Title
    item { TaskTitleField(state, titleText, isCompleted) }

    // Description
    item {
        // The change callback is remembered per state holder, so the field gets the same lambda on
        // each recomposition.
        OutlinedTextField(
            value = descriptionTextOf(descriptionText),
            onValueChange = remember(descriptionText) { { setDescriptionText(descriptionText, it) } },
            modifier = Modifier.fillMaxWidth(),
            readOnly = isCompleted,
            label = { Text("Description") },
            maxLines = 6,
            minLines = 3
        )
    }

    // Images
    if (taskImages.isNotEmpty()) {
        // The attachments section is left out entirely when there are no images. taskImages is a
        // snapshot list, so the section appears as soon as an image is added to it.
        item { AttachmentItems(taskImages, imageStore, context, isCompleted, scope, editingImage) }
    }

    // Timers
    item { timeTrackersItem(taskTimers, isCompleted, scope, viewModel, task) }

    // Category
    item { categoryDropdownItem(isCompleted, isCategoryMenuExpanded, categoryText, existingCategories, triggerHaptic) }

    // Priority
    item { PriorityItem(isCompleted, priority, triggerHaptic) }

    // Respawn
    item { RespawnItem(respawnMode, respawnIntervalDays, isCompleted, respawn) }

    // Due Date & Time
    item {
        // The due-date section shows quick-pick chips for an open task, then the formatted due
        // time when one is set. A completed task shows only the text line.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("Due Date", color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (!isCompleted) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    taskDetailDueDateChips(
                        triggerHaptic, dueDate, locale, isDatePickerVisible, isTimePickerVisible
                    )
                }
            }
            // Formatted as month, day, year and 24-hour time in the dialog's locale. A due time of
            // 23:59:59.999 shows as "at 23:59".
            dueDateOf(dueDate)?.let { ts ->
                val sdf = java.text.SimpleDateFormat("MMM d, yyyy 'at' HH:mm", locale)
                Text("Due: ${sdf.format(java.util.Date(ts))}", color = Color.Gray, fontSize = 12.sp)
            }
        }
    }

    // Reminders
    item { taskDetailReminders(reminders, isCompleted, triggerHaptic, isReminderTimePickerVisible, locale) }

    // Expires At
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("Expiration (Auto-vanish)", color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (!isCompleted) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    taskDetailExpiresChips(
                        triggerHaptic, expiresAt, locale, isExpiresDatePickerVisible, isExpiresTimePickerVisible
                    )
                }
            }
            // Uses the same format as the due line, labelled as the expiry.
            expiresAtOf(expiresAt)?.let { ts ->
                val sdf = java.text.SimpleDateFormat("MMM d, yyyy 'at' HH:mm", locale)
                Text("Expires: ${sdf.format(java.util.Date(ts))}", color = Color(0xFFFF8A65), fontSize = 12.sp)
            }
        }
    }

    // Subtasks
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Subtasks", color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (!isCompleted) {
                TextButton(onClick = remember(triggerHaptic, soundManager, state, viewModel, task) {
                    { taskDetailAddSubtask(triggerHaptic, soundManager, state, viewModel, task) }
                }) {
                    Text("+ Add", color = Color(0xFFB388FF))
                }
            }
        }
    }

    // Rows are keyed by position and read from task.subtasks, not from local state. Each edit made
    // through the view model therefore shows once the updated task comes back in.
    items(task.subtasks.size) { index ->
        val subtask = task.subtasks[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index is part of the remembered callback's keys, so after a removal each row's
            // callback targets its new position.
            Checkbox(
                checked = subtask.completed,
                onCheckedChange = remember(isCompleted, triggerHaptic, soundManager, state, viewModel, task, index) {
                    { checked ->
                        taskDetailSubtaskToggle(
                            isCompleted, triggerHaptic, soundManager, state, viewModel, task, index, checked
                        )
                    }
                },
                enabled = !isCompleted
            )
            // Every keystroke is sent to updateSubtaskTitle. The field shows subtask.title, so
            // typed text appears only once the view model has updated the task.
            OutlinedTextField(
                value = subtask.title,
                onValueChange = remember(isCompleted, viewModel, task, index) {
                    { value -> taskDetailSubtaskTitleChange(isCompleted, viewModel, task, index, value) }
                },
                modifier = Modifier.weight(1f),
                readOnly = isCompleted,
                singleLine = true
            )
            if (!isCompleted) {
                // Deletes by index, so the rows after it move up one position.
                IconButton(onClick = remember(triggerHaptic, soundManager, state, viewModel, task, index) {
                    { taskDetailSubtaskDelete(triggerHaptic, soundManager, state, viewModel, task, index) }
                }) {
                    Icon(Icons.Default.Delete, contentDescription = "Remove", tint = Color.Red)
                }
            }
        }
    }

    // Linked notes
    item {
        // The linked notes section closes the list and is drawn for completed tasks too. Only its
        // add button depends on isCompleted.
        taskDetailLinkedNotes(linkedNotes, isCompleted, triggerHaptic, soundManager, state, viewModel, task)
    }
}

/**
 * Shown only for completed tasks, as the first row of the list.
 */
@Composable
private fun TaskCompletedBanner() {
    Text(
        "Quest completed: details are read-only",
        color = Color(0xFF00C853),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.fillMaxWidth().background(Color(0xFF00C853).copy(alpha = 0.15f)).padding(8.dp)
    )
}

/** Quick picks for a date field: end of today or tomorrow, the date and time pickers, or none. */
@Composable
private fun taskDetailDueDateChips(
    triggerHaptic: (Long) -> Unit,
    date: MutableState<Long?>,
    locale: Locale,
    isDatePickerVisible: MutableState<Boolean>,
    isTimePickerVisible: MutableState<Boolean>
) {
    // The value is read once, so every chip in this pass sees the same date.
    val value = date.value
    // Offset 0 is "Today" and 1 is "Tomorrow", and each sets the date to the end of that day. A
    // chip is selected when the current value falls on the same calendar day, whatever its time.
    // For example, a due time of 09:00 tomorrow still lights "Tomorrow".
    for (dayOffset in 0..1) {
        DueDateChip(if (dayOffset == 0) "Today" else "Tomorrow", value != null && isSameDay(value, endOfDayMillis(dayOffset), locale)) {
            triggerHaptic(20); date.value = endOfDayMillis(dayOffset)
        }
    }
    DueDateChip("Pick date", false) { triggerHaptic(20); isDatePickerVisible.value = true }
    // "Time" and "None" appear only once a date is set. "None" clears the date, which hides both
    // chips again.
    if (value != null) {
        DueDateChip("Time", false) { triggerHaptic(20); isTimePickerVisible.value = true }
        DueDateChip("None", false) { triggerHaptic(20); date.value = null }
    }
}

/**
 * The expiry chips are the due-date chips bound to the expiry state and flags, so both fields
 * offer the same picks and follow the same rules.
 */
@Composable
private fun taskDetailExpiresChips(
    triggerHaptic: (Long) -> Unit, expiresAt: MutableState<Long?>, locale: Locale,
    isExpiresDatePickerVisible: MutableState<Boolean>, isExpiresTimePickerVisible: MutableState<Boolean>
) = taskDetailDueDateChips(triggerHaptic, expiresAt, locale, isExpiresDatePickerVisible, isExpiresTimePickerVisible)

/** The reminder cards; "+ Reminder" opens the reminder date and time pickers. */
@Composable
private fun taskDetailReminders(
    reminders: SnapshotStateList<Reminder>,
    isCompleted: Boolean,
    triggerHaptic: (Long) -> Unit,
    isReminderTimePickerVisible: MutableState<Boolean>,
    locale: Locale
) {
    // The reminder time format is built once per locale and shared by all reminder cards.
    val df = remember(locale) { SimpleDateFormat("MMM d, yyyy HH:mm", locale) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // For a completed task, takeUnless yields null and the header draws no action button.
        taskDetailSectionHeader("Reminders", "+ Reminder".takeUnless { isCompleted }) {
            triggerHaptic(25); setIsReminderTimePickerVisible(isReminderTimePickerVisible, true)
        }
        // Cards are drawn with their index, so each card can replace or remove its own entry in
        // the list.
        reminders.forEachIndexed { index, reminder ->
            Card(colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.08f))) {
                ReminderCardContent(reminder, index, isCompleted, reminders, triggerHaptic, df)
            }
        }
    }
}

/** The notes linked to the task; "+ Note" opens the note editor with a new note linked to it. */
@Composable
private fun taskDetailLinkedNotes(
    linkedNotes: List<Note>,
    isCompleted: Boolean,
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    task: Task
) {
    // Uses the same header rule as the reminders: a completed task gets no "+ Note" button.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        taskDetailSectionHeader("Linked notes", "+ Note".takeUnless { isCompleted }) {
            addLinkedNote(triggerHaptic, soundManager, state, viewModel, task)
        }
        linkedNotes.forEach { note -> NoteRow(triggerHaptic, soundManager, state, viewModel, note) }
    }
}

/**
 * A title row with an optional action button on the right. A null action means no button is drawn.
 */
@Composable
private fun taskDetailSectionHeader(title: String, action: String?, onAction: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        // The click handler is attached only when a label is given. Callers pass a lambda even
        // when the button is left out.
        if (action != null) TextButton(onClick = onAction) { Text(action, color = Color(0xFFB388FF)) }
    }
}

// Subtask edits go straight to the view model; the rows redraw from the updated task.
private fun taskDetailSubtaskEdit(triggerHaptic: (Long) -> Unit, soundManager: SoundManager, state: MainState, edit: () -> Unit) {
    // Every subtask change gives the same haptic and click sound before the edit runs.
    triggerHaptic(25)
    soundManager.playSound("click", state.isSoundEnabled)
    edit()
}

private fun taskDetailAddSubtask(triggerHaptic: (Long) -> Unit, soundManager: SoundManager, state: MainState, viewModel: MainViewModel, task: Task) =
    taskDetailSubtaskEdit(triggerHaptic, soundManager, state) { viewModel.addSubtask(task.id) }

private fun taskDetailSubtaskToggle(
    isCompleted: Boolean, triggerHaptic: (Long) -> Unit, soundManager: SoundManager, state: MainState,
    viewModel: MainViewModel, task: Task, index: Int, checked: Boolean
) {
    // The guard repeats the checkbox's enabled flag, so a completed task does not reach
    // toggleSubtask.
    if (!isCompleted) taskDetailSubtaskEdit(triggerHaptic, soundManager, state) { viewModel.toggleSubtask(task.id, index, checked) }
}

private fun taskDetailSubtaskTitleChange(isCompleted: Boolean, viewModel: MainViewModel, task: Task, index: Int, value: String) {
    // No haptic or sound here, because this runs on every keystroke.
    if (!isCompleted) viewModel.updateSubtaskTitle(task.id, index, value)
}

private fun taskDetailSubtaskDelete(triggerHaptic: (Long) -> Unit, soundManager: SoundManager, state: MainState, viewModel: MainViewModel, task: Task, index: Int) =
    taskDetailSubtaskEdit(triggerHaptic, soundManager, state) { viewModel.removeSubtask(task.id, index) }

// Click handlers for the task detail dialog's buttons.
private fun cloneTaskClick(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    task: Task
) {
    // Feedback comes first, then the clone, then hiding the dialog, in the same order as the other
    // header handlers.
    triggerHaptic(25)
    soundManager.playSound("click", state.isSoundEnabled)
    viewModel.cloneTask(task)
    viewModel.hideTaskDetail()
}

private fun saveNoteClick(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    task: Task,
    titleTextDelegate: MutableState<String>,
    descriptionTextDelegate: MutableState<String>
) {
    // The note is built from the current title and description fields, even if they have not been
    // saved to the task. It is linked by task.id. The task itself is not updated here.
    triggerHaptic(25)
    soundManager.playSound("click", state.isSoundEnabled)
    // A blank description falls back to the title as the note's only entry.
    viewModel.saveNote(
        titleTextDelegate.value,
        descriptionTextDelegate.value.ifBlank { titleTextDelegate.value }.let(::listOf),
        task.id
    )
    // The dialog closes without calling updateTaskDetails.
    viewModel.hideTaskDetail()
}

private fun cameraClick(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    pendingCameraUriDelegate: MutableState<Uri?>
) {
    // CameraCapture supplies the URI the camera app writes the photo into.
    val uri = CameraCapture.createOutputUri(context)
    // Stored before launching, so taskDetailCameraResult can read it when the camera activity
    // returns.
    pendingCameraUriDelegate.value = uri
    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // These flags let the camera app read and write the URI for this one intent.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
    cameraLauncher.launch(cameraIntent)
}

private fun saveClick(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    task: Task,
    reminders: SnapshotStateList<Reminder>,
    titleTextDelegate: MutableState<String>,
    descriptionTextDelegate: MutableState<String>,
    priorityDelegate: MutableIntState,
    dueDateDelegate: MutableState<Long?>,
    categoryTextDelegate: MutableState<String>,
    expiresAtDelegate: MutableState<Long?>,
    reminderOffsetMillisDelegate: MutableState<Long?>,
    isAlarmEnabledDelegate: MutableState<Boolean>,
    respawnDelegate: MutableState<Boolean>,
    respawnModeDelegate: MutableState<TaskRespawnMode>,
    respawnIntervalDaysDelegate: MutableIntState
) {
    triggerHaptic(25)
    soundManager.playSound("click", state.isSoundEnabled)
    // Sends all edited fields in one call, in the order updateTaskDetails takes them.
    // reminders.toList() passes a copy, so later changes to the dialog's list do not alter the
    // value that was sent.
    viewModel.updateTaskDetails(
        task.id,
        titleTextDelegate.value,
        descriptionTextDelegate.value,
        priorityDelegate.intValue,
        dueDateDelegate.value,
        categoryTextDelegate.value,
        expiresAtDelegate.value,
        reminders.toList(),
        reminderOffsetMillisDelegate.value,
        isAlarmEnabledDelegate.value,
        respawnDelegate.value,
        respawnModeDelegate.value,
        respawnIntervalDaysDelegate.intValue
    )
    // The dialog is hidden after the update call in every case.
    viewModel.hideTaskDetail()
}

private fun deleteClick(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    task: Task
) {
    // Deleting uses a haptic value of 40, where the other header buttons use 25.
    triggerHaptic(40)
    soundManager.playSound("click", state.isSoundEnabled)
    viewModel.deleteTask(task.id)
    viewModel.hideTaskDetail()
}

private fun cancelClick(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel
) {
    triggerHaptic(25)
    soundManager.playSound("click", state.isSoundEnabled)
    // Closes the dialog without saving; edits in the fields are not sent.
    viewModel.hideTaskDetail()
}

/**
 * The title field shows state.taskInputError from the view model. When it is set, the field is
 * marked as an error and the message appears beneath it.
 */
@Composable
internal fun LazyItemScope.TaskTitleField(state: MainState, titleText: MutableState<String>, isCompleted: Boolean) {
    OutlinedTextField(
        value = titleText.value,
        onValueChange = { titleText.value = it },
        modifier = Modifier.fillMaxWidth(),
        readOnly = isCompleted,
        label = { Text("Title") },
        isError = state.taskInputError != null,
        maxLines = 2
    )
    if (state.taskInputError != null) {
        Text(text = state.taskInputError, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

/**
 * Draws one row per attachment: a decrypted preview and a gallery save button, plus editor and
 * share buttons for an open task.
 */
@Composable
internal fun LazyItemScope.AttachmentItems(
    taskImages: SnapshotStateList<TaskImageEntity>,
    imageStore: EncryptedTaskImageStore,
    context: Context,
    isCompleted: Boolean,
    scope: CoroutineScope,
    editingImage: MutableState<TaskImageEntity?>
) {
    Text("Attachments", color = Color.White, style = MaterialTheme.typography.titleMedium)
    taskImages.forEach { entity ->
        // Decrypted preview; null when the file can't be opened or decoded
        val bitmap = remember(entity.id) {
            // The file is opened and decoded during composition, once per entity id. A new entity
            // added to the list gets its own remembered bitmap.
            runCatching { imageStore.open(entity.encryptedFileName) }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            bitmap?.let {
                Image(bitmap = it.asImageBitmap(), contentDescription = "Task attachment", modifier = Modifier.size(96.dp))
            }
            // The gallery file name is built from the entity id; for example, id 42 gives
            // "loitsio_42.png". The toast is shown after saveToGallery returns.
            TextButton(onClick = {
                imageStore.saveToGallery(entity.encryptedFileName, entity.mimeType, "loitsio_" + entity.id + ".png")
                Toast.makeText(context, "Image saved to gallery", Toast.LENGTH_SHORT).show()
            }) {
                Text("Save")
            }
            if (!isCompleted) {
                // Only sets editingImage. TaskDetailDialog reads it and draws ImageEditorDialog.
                TextButton(onClick = { editingImage.value = entity }) {
                    Text("Notes")
                }
                // Sharing runs in the dialog's scope because performAttachmentAction is a suspend
                // function.
                IconButton(onClick = {
                    scope.launch { performAttachmentAction(context, entity, imageStore) }
                }) {
                    Icon(Icons.Default.Share, contentDescription = "Share")
                }
            }
        }
    }
}

/**
 * Hands a decrypted copy to the chooser; the task keeps its attachment. Does nothing when
 * openForSharing returns null.
 */
private suspend fun performAttachmentAction(context: Context, entity: TaskImageEntity, imageStore: EncryptedTaskImageStore) {
    // The chooser gets the URI from openForSharing, typed with the entity's MIME type and with
    // read permission granted.
    imageStore.openForSharing(entity.encryptedFileName)?.let {
        val shareIntent = Intent(Intent.ACTION_SEND).apply { type = entity.mimeType; putExtra(Intent.EXTRA_STREAM, it); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        Toast.makeText(context, "Image copied", Toast.LENGTH_SHORT).show()
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an activity.
        context.startActivity(Intent.createChooser(shareIntent, "Select destination clipboard or app").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }
}

/**
 * A header with an add button, then one row per timer. The elapsed text is recomputed on each
 * composition, and the one-second refresh in TaskDetailDialog triggers that while any timer runs.
 */
@Composable
private fun LazyItemScope.timeTrackersItem(
    taskTimers: SnapshotStateList<TaskTimerEntity>,
    isCompleted: Boolean,
    scope: CoroutineScope,
    viewModel: MainViewModel,
    task: Task
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Time Trackers",
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            modifier = Modifier.weight(1f)
        )
        // Adding runs in a coroutine through addTaskTimerAndReload, which is given the list to
        // refill. The button is disabled for a completed task.
        TextButton(
            onClick = {
                scope.launch { addTaskTimerAndReload(viewModel, task, taskTimers) }
            },
            enabled = !isCompleted
        ) {
            Text("+")
        }
    }
    // Each Timer Row
    taskTimers.forEach { timer ->
        // We use a local remember with the timer ID as key to handle renaming
        val timerName = remember(timer.id) { mutableStateOf(timer.name) }

        // Stored elapsed time plus the span since the timer was started, if running
        val elapsed = timer.elapsedMillis + if (timer.isRunning) {
            // With no start time recorded, the running span is zero. Example: a running timer with
            // 60,000 ms stored that started 5,000 ms ago shows 65,000 ms.
            System.currentTimeMillis() - (timer.startedAt ?: System.currentTimeMillis())
        } else {
            0L
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = timerName.value,
                onValueChange = { newName -> onTimerNameEdited(scope, timerName, viewModel, timer, newName, taskTimers) },
                modifier = Modifier.weight(1f),
                enabled = !isCompleted,
                singleLine = true
            )
            // Hours are not wrapped, so long totals keep growing. Example: 3,725,000 ms gives 1
            // hour, 62 % 60 = 2 minutes and 3,725 % 60 = 5 seconds, shown as "01:02:05".
            Text(
                text = "%02d:%02d:%02d".format(
                    elapsed / 3600000L,
                    elapsed / 60000L % 60L,
                    elapsed / 1000L % 60L
                ),
                color = Color.Cyan,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            // Stopping stores the elapsed time shown; the stored row then replaces the list entry.
            TextButton(onClick = {
                toggleTimerRunning(timer, elapsed, scope, viewModel, taskTimers)
            }, enabled = !isCompleted) {
                Text(if (timer.isRunning) "Stop" else "Start")
            }
            // Deleting runs through deleteTaskTimer in the background, which is given the list so
            // the entry can be dropped from it.
            TextButton(onClick = {
                scope.launch { deleteTaskTimer(viewModel, timer, taskTimers) }
            }, enabled = !isCompleted) {
                Text("-")
            }
        }
    }
}

private fun onTimerNameEdited(
    scope: CoroutineScope,
    timerName: MutableState<String>,
    viewModel: MainViewModel,
    timer: TaskTimerEntity,
    name: String,
    taskTimers: SnapshotStateList<TaskTimerEntity>
) {
    // The field and the list entry update at once, so Start/Stop carry the new name. The rename
    // is saved in the background, so typing is not held up by storage.
    timerName.value = name
    // replaceAll matches by id, so only the edited timer's entry is replaced.
    taskTimers.replaceAll { if (it.id == timer.id) it.copy(name = name) else it }
    scope.launch { renameTaskTimer(viewModel, timer, name) }
}

// Pausing stores the elapsed time; starting keeps the stored elapsed time and records the start.
private fun toggleTimerRunning(
    timer: TaskTimerEntity,
    currentElapsed: Long,
    scope: CoroutineScope,
    viewModel: MainViewModel,
    taskTimers: SnapshotStateList<TaskTimerEntity>
) {
    // Example: a running timer with 60,000 ms stored, started 5,000 ms before Stop, is saved
    // stopped with 65,000 ms and no start time. Pressing Start again keeps the 65,000 ms and
    // stamps the current time. The value passed in is the one computed at the last composition.
    val now = System.currentTimeMillis()
    val updated = if (timer.isRunning) {
        timer.copy(elapsedMillis = currentElapsed, startedAt = null, isRunning = false)
    } else {
        timer.copy(startedAt = now, isRunning = true)
    }
    // Once the list entry is replaced, the running flags change, which restarts the tick loop in
    // TaskDetailDialog.
    scope.launch { updateTaskTimerInList(viewModel, timer, updated, taskTimers) }
}

// ---------------------------------------------------------------------------
// Category dropdown
// ---------------------------------------------------------------------------

@Composable
private fun LazyItemScope.categoryDropdownItem(
    isCompleted: Boolean,
    isCategoryMenuExpanded: MutableState<Boolean>,
    categoryText: MutableState<String>,
    existingCategories: List<String>,
    triggerHaptic: (Long) -> Unit
) {
    // Tapping the field toggles the menu only for an open task.
    ExposedDropdownMenuBox(
        expanded = isCategoryMenuExpanded.value,
        onExpandedChange = { if (!isCompleted) isCategoryMenuExpanded.value = !isCategoryMenuExpanded.value }
    ) {
        categoryField(
            isCompleted,
            isCategoryMenuExpanded,
            categoryText,
            existingCategories,
            triggerHaptic
        )
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.categoryField(
    isCompleted: Boolean,
    isCategoryMenuExpanded: MutableState<Boolean>,
    categoryText: MutableState<String>,
    existingCategories: List<String>,
    triggerHaptic: (Long) -> Unit
) {
    // The field also takes free text: whatever is typed becomes the category, whether or not it is
    // in the list.
    OutlinedTextField(
        value = categoryText.value,
        onValueChange = { categoryText.value = it },
        modifier = Modifier
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
            .fillMaxWidth(),
        readOnly = isCompleted,
        label = { Text("Category") },
        trailingIcon = {
            if (!isCompleted) ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = isCategoryMenuExpanded.value
            )
        },
        singleLine = true,
        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
    )

    // Suggestions narrow as the user types, and case is ignored; for example, typing "wo" keeps
    // "Work" among the defaults.
    val filteredCategories = existingCategories.filter { it.contains(categoryText.value, ignoreCase = true) }
    // With no match, the menu is not composed at all, even while the expanded flag is set.
    if (!isCompleted && filteredCategories.isNotEmpty()) {
        ExposedDropdownMenu(
            expanded = isCategoryMenuExpanded.value,
            onDismissRequest = { isCategoryMenuExpanded.value = false }
        ) {
            filteredCategories.forEach { cat ->
                DropdownMenuItem(
                    text = { Text(cat) },
                    onClick = {
                        onCategorySelected(cat, triggerHaptic, categoryText, isCategoryMenuExpanded)
                    }
                )
            }
        }
    }
}

private fun onCategorySelected(
    cat: String,
    triggerHaptic: (Long) -> Unit,
    categoryText: MutableState<String>,
    isCategoryMenuExpanded: MutableState<Boolean>
) {
    // Picking a suggestion replaces the text and closes the menu.
    categoryText.value = cat
    isCategoryMenuExpanded.value = false
    triggerHaptic(20L)
}

// Priority chips of the task detail dialog; a completed task keeps its priority locked.
@Composable
private fun LazyItemScope.PriorityItem(
  isCompleted: Boolean,
  priority: MutableIntState,
  triggerHaptic: (duration: Long) -> (Unit)
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start
  ) {
    Text(
      text = "Priority",
      color = Color.White,
      style = MaterialTheme.typography.titleMedium
    )

    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top
    ) {
      // For a completed task only the chip of the current priority stays enabled, so it still
      // shows as selected while the other two are greyed out. The onClick guard blocks changes in
      // either case.
      for (i in 1..3) {
        FilterChip(
          selected = priority.intValue == i,
          onClick = { if (!isCompleted) { triggerHaptic(25); priority.intValue = i } },
          label = { Text("P$i") },
          enabled = !isCompleted || priority.intValue == i
        )
      }
    }
  }
}

// Respawn switch and, while respawn is on, the schedule selector.
// Completed tasks show the settings read-only.
@Composable
private fun LazyItemScope.RespawnItem(
    respawnModeState: MutableState<TaskRespawnMode>,
    respawnIntervalDaysState: MutableIntState,
    isCompleted: Boolean,
    respawnState: MutableState<Boolean>,
) {
    // These properties delegate to the shared holders, so writing them updates the dialog's
    // remembered state directly.
    var respawnEnabled by respawnState
    var respawnMode by respawnModeState
    var respawnIntervalDays by respawnIntervalDaysState

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text("Respawn", color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Create this task again after it is completed",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
            // The Switch is disabled for completed tasks, and its callback also returns early in
            // that case.
            Switch(
                checked = respawnEnabled,
                onCheckedChange = { enabled ->
                    if (isCompleted) return@Switch
                    respawnEnabled = enabled
                },
                enabled = !isCompleted,
            )
        }
        // Turning respawn off only hides the selector. The mode and interval keep their values and
        // are still sent on save.
        if (respawnEnabled) {
            RespawnScheduleSelector(
                mode = respawnMode,
                intervalDays = respawnIntervalDays,
                onModeChange = { mode ->
                    respawnMode = mode
                },
                onIntervalDaysChange = { days ->
                    respawnIntervalDays = days
                },
                enabled = !isCompleted,
            )
        }
    }
}

// Card content of a single reminder row in the task detail dialog: time, optional label,
// and (while the task is open) buttons to toggle alarm/notification and to remove the reminder.
@Composable
fun ColumnScope.ReminderCardContent(
    reminder: Reminder,
    index: Int,
    isCompleted: Boolean,
    reminders: SnapshotStateList<Reminder>,
    triggerHaptic: (Long) -> Unit,
    df: SimpleDateFormat
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Alarm reminders get a cyan alarm icon; plain ones get a grey notification icon.
        Icon(
            imageVector = if (reminder.isAlarm) Icons.Default.Alarm else Icons.Default.Notifications,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (reminder.isAlarm) Color.Cyan else Color.Gray
        )
        
        Column(modifier = Modifier.weight(1f)) {
            Text(text = df.format(Date(reminder.timeMillis)), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The label line is drawn only when the label is neither null nor blank.
            if (!reminder.label.isNullOrBlank()) {
                Text(text = reminder.label, color = Color.Gray, fontSize = 11.sp)
            }
        }
        
        if (!isCompleted) {
            // The toggle writes a copy with isAlarm flipped back at the same index. Keying the
            // callback on the reminder means it always flips the current copy.
            IconButton(onClick = remember(triggerHaptic, reminders, index, reminder) { { 
                triggerHaptic(25); reminders[index] = reminder.copy(isAlarm = !reminder.isAlarm) 
            } }, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Default.Alarm, null, Modifier.size(16.dp), tint = if (reminder.isAlarm) Color.Cyan else Color.Gray.copy(alpha = 0.5f))
            }
            // Removing by index shifts later reminders up. The callbacks are keyed on index, so
            // each row picks up its new position.
            IconButton(onClick = remember(triggerHaptic, reminders, index) { { triggerHaptic(25); reminders.removeAt(index) } }, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Default.Close, null, Modifier.size(16.dp), tint = Color.Gray)
            }
        }
    }
}

/**
 * Shows a note's title and up to two lines of its content, with a button that opens the note in
 * the edit-note dialog by id.
 */
@Composable
private fun NoteRow(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    note: Note
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp), 
        horizontalArrangement = Arrangement.SpaceBetween, 
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(note.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (note.content.isNotBlank()) Text(note.content, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 2)
        }
        
        val onClick = remember(triggerHaptic, soundManager, state, viewModel, note) {
            {
                triggerHaptic(25)
                soundManager.playSound("click", state.isSoundEnabled)
                viewModel.showEditNoteDialog(note.id)
            }
        }

        IconButton(
            onClick = onClick
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color.White.copy(alpha = 0.4f), modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Uses the longer haptic value, like delete, then asks the view model for a new note linked to
 * this task.
 */
private fun addLinkedNote(triggerHaptic: (Long) -> Unit, soundManager: SoundManager, state: MainState, viewModel: MainViewModel, task: Task) {
    triggerHaptic(40)
    soundManager.playSound("click", state.isSoundEnabled)
    viewModel.createNewNoteLinkedToTask(task.id)
}

/**
 * The PixelButtons pass the sound id, which is forwarded together with the user's sound setting.
 */
private fun playSelectedSound(soundManager: SoundManager, state: MainState, sound: String) {
    soundManager.playSound(sound, state.isSoundEnabled)
}

/**
 * Sends the same update as saveClick and then closes the dialog, without the haptic or sound.
 */
private fun saveTaskDetails(viewModel: MainViewModel, task: Task, reminders: SnapshotStateList<Reminder>, titleTextDelegate: MutableState<String>, descriptionTextDelegate: MutableState<String>, priorityDelegate: MutableIntState, dueDateDelegate: MutableState<Long?>, categoryTextDelegate: MutableState<String>, expiresAtDelegate: MutableState<Long?>, reminderOffsetMillisDelegate: MutableState<Long?>, isAlarmEnabledDelegate: MutableState<Boolean>, respawnDelegate: MutableState<Boolean>, respawnModeDelegate: MutableState<TaskRespawnMode>, respawnIntervalDaysDelegate: MutableIntState) {
    viewModel.updateTaskDetails(
        task.id, 
        titleTextOf(titleTextDelegate), 
        descriptionTextOf(descriptionTextDelegate), 
        priorityOf(priorityDelegate), 
        dueDateOf(dueDateDelegate), 
        categoryTextOf(categoryTextDelegate), 
        expiresAtOf(expiresAtDelegate), 
        reminders.toList(), 
        reminderOffsetMillisOf(reminderOffsetMillisDelegate), 
        isAlarmEnabledOf(isAlarmEnabledDelegate),
        respawnOf(respawnDelegate),
        respawnModeOf(respawnModeDelegate),
        respawnIntervalDaysOf(respawnIntervalDaysDelegate)
    )
    viewModel.hideTaskDetail()
}

/**
 * Both helpers play the named sound with the user's sound setting, the same way playSelectedSound
 * does.
 */
private fun playSaveSound(soundManager: SoundManager, state: MainState, sound: String) {
    soundManager.playSound(sound, state.isSoundEnabled)
}

private fun playDismissSound(soundManager: SoundManager, state: MainState, sound: String) {
    soundManager.playSound(sound, state.isSoundEnabled)
}

/**
 * Writes the picked day into dueDate, then hands over to the time picker by switching the date
 * flag off and the time flag on.
 */
@Composable
fun DatePickerConfirmButton(triggerHaptic: (Long) -> Unit, datePickerState: DatePickerState, dueDateDelegate: MutableState<Long?>, isDatePickerVisibleDelegate: MutableState<Boolean>, isTimePickerVisibleDelegate: MutableState<Boolean>) {
    val onClick = remember(triggerHaptic, datePickerState, dueDateDelegate) {
        {
            triggerHaptic(25)
            // When no day is selected in the picker, the current time is used instead.
            val selectedDate = datePickerState.selectedDateMillis ?: System.currentTimeMillis()
            val currentDue = dueDateOf(dueDateDelegate)
            // Keep the existing time of day; without a due date, default to the end of the selected day.
            if (currentDue != null) {
                // The picker reports the chosen day as UTC midnight, so reading it in UTC gives
                // the right calendar date in every time zone. The old time of day comes from the
                // due date in local time. Example: a due time of 18:30 local, moved to the 12th,
                // becomes the 12th at 18:30 local.
                val oldDue = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(currentDue), ZoneId.systemDefault())
                val newDue = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(selectedDate), ZoneOffset.UTC)
                    .withHour(oldDue.hour)
                    .withMinute(oldDue.minute)
                    .withSecond(oldDue.second)
                    .withNano(oldDue.nano)
                setDueDate(dueDateDelegate, newDue.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            } else {
                // Without an earlier due date, the day ends at 23:59:59.999 local, the same time
                // the Today and Tomorrow chips use.
                val eod = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(selectedDate), ZoneOffset.UTC)
                    .withHour(23)
                    .withMinute(59)
                    .withSecond(59)
                    .withNano(999999999)
                setDueDate(dueDateDelegate, eod.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            }
            // The time picker then opens on the new value, so the user can adjust the time right
            // away.
            setIsDatePickerVisible(isDatePickerVisibleDelegate, false)
            setIsTimePickerVisible(isTimePickerVisibleDelegate, true)
        }
    }
    TextButton(onClick) { Text("SIGUIENTE") }
}

// Confirm and dismiss buttons and the date and time picker contents of the task's due date and
// reminder pickers, plus small helpers that read and write the state those buttons share.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DatePickerDismissButton(
    isDatePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Cancel closes only the date picker; dueDate keeps its earlier value.
    TextButton(onClick = {
        triggerHaptic(20)
        setIsDatePickerVisible(isDatePickerVisible, false)
    }) { Text(stringResource(R.string.cancel)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.DatePickerContent(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerConfirmButton(
    dueDate: MutableState<Long?>,
    timePickerState: TimePickerState,
    isTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Keeps the due date's day in local time, replaces the hour and minute, and zeroes the
    // seconds. Example: a due time of 23:59:59.999 with 09:15 picked becomes 09:15:00.000 on the
    // same day. With no due date, today's date is used.
    TextButton(onClick = {
        triggerHaptic(25)
        val currentDue = dueDateOf(dueDate) ?: System.currentTimeMillis()
        val dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentDue), ZoneId.systemDefault())
            .withHour(timePickerState.hour)
            .withMinute(timePickerState.minute)
            .withSecond(0)
            .withNano(0)
        setDueDate(
            dueDate,
            dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        )
        setIsTimePickerVisible(isTimePickerVisible, false)
    }) { Text(stringResource(R.string.done)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerDismissButton(
    isTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Cancelling the time step keeps any date the date step has already written to dueDate.
    TextButton(onClick = {
        triggerHaptic(20)
        setIsTimePickerVisible(isTimePickerVisible, false)
    }) { Text(stringResource(R.string.cancel)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerContent(timePickerState: TimePickerState) {
    TimePicker(state = timePickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReminderDateConfirmButton(
    reminderDate: MutableLongState,
    datePickerState: DatePickerState,
    isReminderDatePickerVisible: MutableState<Boolean>,
    isReminderActualTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Stores the picked day, still as UTC midnight, then swaps to the time step. Day and time are
    // combined only when the time is confirmed.
    TextButton(onClick = {
        triggerHaptic(25)
        setReminderDate(reminderDate, datePickerState.selectedDateMillis ?: System.currentTimeMillis())
        setReminderDatePickerVisible(isReminderDatePickerVisible, false)
        setReminderActualTimePickerVisible(isReminderActualTimePickerVisible, true)
    }) { Text(stringResource(android.R.string.ok)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.ReminderDatePickerContent(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReminderTimeConfirmButton(
    reminderDate: MutableLongState,
    timePickerState: TimePickerState,
    reminderLabel: MutableState<String>,
    isAlarm: MutableState<Boolean>,
    reminders: androidx.compose.runtime.snapshots.SnapshotStateList<com.pelvevio.loitsio.domain.model.Reminder>,
    task: com.pelvevio.loitsio.domain.model.Task,
    isReminderTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Reads the stored day in UTC to get its calendar date, then places the picked hour and minute
    // in the local zone. A blank label is stored as null. The reminder goes into the local list
    // only and reaches the task when Save is pressed.
    TextButton(onClick = {
        triggerHaptic(25)
        val dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(getReminderDate(reminderDate)), ZoneOffset.UTC)
            .withHour(timePickerState.hour)
            .withMinute(timePickerState.minute)
            .withSecond(0)
            .withNano(0)
        reminders.add(
            com.pelvevio.loitsio.domain.model.Reminder(
                "",
                task.id,
                dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                getReminderLabel(reminderLabel).takeIf { it.isNotBlank() },
                getAlarm(isAlarm)
            )
        )
        setIsReminderTimePickerVisible(isReminderTimePickerVisible, false)
    }) { Text(stringResource(R.string.done)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReminderTimeDismissButton(
    isReminderTimePickerVisible: MutableState<Boolean>,
    triggerHaptic: (Long) -> Unit
) {
    // Closes the whole reminder flow; no reminder is added.
    TextButton(onClick = {
        triggerHaptic(20)
        setIsReminderTimePickerVisible(isReminderTimePickerVisible, false)
    }) { Text(stringResource(R.string.cancel)) }
}

/**
 * Accessors for the reminder flow's own states, which live only while that flow is open.
 */
private fun getReminderDate(reminderDate: MutableLongState) = reminderDate.longValue
private fun setReminderDate(reminderDate: MutableLongState, value: Long) { reminderDate.longValue = value }
private fun getReminderDatePickerVisible(isReminderDatePickerVisible: MutableState<Boolean>) = isReminderDatePickerVisible.value
private fun setReminderDatePickerVisible(isReminderDatePickerVisible: MutableState<Boolean>, value: Boolean) { isReminderDatePickerVisible.value = value }
private fun getReminderActualTimePickerVisible(isReminderActualTimePickerVisible: MutableState<Boolean>) = isReminderActualTimePickerVisible.value
private fun setReminderActualTimePickerVisible(isReminderActualTimePickerVisible: MutableState<Boolean>, value: Boolean) { isReminderActualTimePickerVisible.value = value }
private fun getReminderLabel(reminderLabel: MutableState<String>) = reminderLabel.value
private fun setReminderLabel(reminderLabel: MutableState<String>, value: String) { reminderLabel.value = value }
private fun getAlarm(isAlarm: MutableState<Boolean>) = isAlarm.value
private fun setAlarm(isAlarm: MutableState<Boolean>, value: Boolean) { isAlarm.value = value }

@ExperimentalMaterial3Api
@Composable
private fun TimePickerContent(
    timePickerState: TimePickerState,
    reminderLabel: MutableState<String>,
    isAlarm: MutableState<Boolean>
) {
    // The reminder time step puts a label field and an alarm checkbox under the time picker.
    // ReminderTimeConfirmButton reads both states when the reminder is added.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TimePicker(state = timePickerState)

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value = reminderLabel.value,
            onValueChange = { reminderLabel.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Reminder label") }
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = isAlarm.value,
                onCheckedChange = { isAlarm.value = it }
            )
            Text(
                text = "Alarm sound",
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}

@ExperimentalMaterial3Api
@Composable
private fun ExpiresDatePickerContent(datePickerState: DatePickerState, dialogScope: ColumnScope) {
    // Draws the date picker inside the column scope the caller passes in.
    with(dialogScope) {
        DatePicker(state = datePickerState)
    }
}

@ExperimentalMaterial3Api
@Composable
private fun ExpiresDatePickerConfirmButton(
    triggerHaptic: (Long) -> Unit,
    datePickerState: DatePickerState,
    expiresAt: MutableState<Long?>,
    isExpiresDatePickerVisible: MutableState<Boolean>,
    isExpiresTimePickerVisible: MutableState<Boolean>
) {
    // Follows the same rules as DatePickerConfirmButton, applied to expiresAt, then opens the
    // expiry time picker.
    TextButton(
        onClick = {
            triggerHaptic(25L)
            val selectedDate = datePickerState.selectedDateMillis ?: System.currentTimeMillis()
            val currentExpiresAt = expiresAt.value
            if (currentExpiresAt != null) {
                // Date + time: update only the date portion, preserve existing time
                val currentDateTime = Instant
                    .ofEpochMilli(currentExpiresAt)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toLocalDateTime()
                // Reading the picker's value in UTC yields the chosen calendar date. Only the time
                // of day is then taken from the existing expiry.
                val newDate = Instant
                    .ofEpochMilli(selectedDate)
                    .atZone(java.time.ZoneOffset.UTC)
                    .toLocalDateTime()
                val combinedDateTime = newDate
                    .withHour(currentDateTime.hour)
                    .withMinute(currentDateTime.minute)
                    .withSecond(currentDateTime.second)
                    .withNano(currentDateTime.nano)
                val combinedMillis = combinedDateTime
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                expiresAt.value = combinedMillis
            } else {
                // No expiry set yet: set time to end of day
                val endOfDayDateTime = Instant
                    .ofEpochMilli(selectedDate)
                    .atZone(java.time.ZoneOffset.UTC)
                    .toLocalDateTime()
                    .withHour(23)
                    .withMinute(59)
                    .withSecond(59)
                    .withNano(999999999)
                val endOfDayMillis = endOfDayDateTime
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                // The end-of-day expiry is written before the time step opens, so it stays even if
                // that step is cancelled.
                expiresAt.value = endOfDayMillis
            }
            isExpiresDatePickerVisible.value = false
            isExpiresTimePickerVisible.value = true
        }
    ) {
        Text("Next →")
    }
}

@ExperimentalMaterial3Api
@Composable
private fun ExpiresDatePickerCancelButton(triggerHaptic: (Long) -> Unit, isExpiresDatePickerVisible: MutableState<Boolean>) {
    TextButton(
        onClick = {
            triggerHaptic(20L)
            isExpiresDatePickerVisible.value = false
        }
    ) {
        Text("Cancel")
    }
}

// ── Helper Composables ────────────────────────────────────

@Composable
private fun timeSetButton(
    triggerHaptic: (Long) -> Unit,
    expiresAt: MutableState<Long?>,
    timePickerState: androidx.compose.material3.TimePickerState,
    isExpiresTimePickerVisible: MutableState<Boolean>,
) {
    // Works like the due-date time confirm, applied to expiresAt: the day stays and the seconds
    // are zeroed.
    TextButton(
        onClick = {
            triggerHaptic(25L)
            // Combine current expiry date with selected time
            val currentExp = expiresAt.value ?: System.currentTimeMillis()
            val dateTime = java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(currentExp), java.time.ZoneId.systemDefault(),
            )
                .withHour(timePickerState.hour)
                .withMinute(timePickerState.minute)
                .withSecond(0)
                .withNano(0)
            expiresAt.value = dateTime.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
            isExpiresTimePickerVisible.value = false
        },
    ) { Text("Set Time", fontSize = 12.sp) }
}

@Composable
private fun cancelButton(
    triggerHaptic: (Long) -> Unit,
    isExpiresTimePickerVisible: MutableState<Boolean>,
) {
    // Closes only the expiry time picker. Any date the previous step wrote to expiresAt remains.
    TextButton(
        onClick = {
            triggerHaptic(20L)
            isExpiresTimePickerVisible.value = false
        },
    ) { Text("Cancel", fontSize = 12.sp) }
}

@Composable
private fun timePickerContent(timePickerState: androidx.compose.material3.TimePickerState) {
    // The expiry time picker shows only the clock, with no label or alarm fields.
    TimePicker(
        state = timePickerState,
    )
}

/**
 * Launches saveEditedImage in the given scope, passing the edited bytes, the attachment being
 * edited, the image list and editingImage.
 */
private fun editedImageCallback(
    scope: kotlinx.coroutines.CoroutineScope,
    imageStore: com.pelvevio.loitsio.util.security.EncryptedTaskImageStore,
    image: TaskImageEntity,
    context: android.content.Context,
    taskImages: androidx.compose.runtime.snapshots.SnapshotStateList<TaskImageEntity>,
    editingImage: androidx.compose.runtime.MutableState<TaskImageEntity?>,
    edited: ByteArray,
) {
    scope.launch {
        saveEditedImage(
            edited = edited,
            imageStore = imageStore,
            attachment = image,
            context = context,
            localImages = taskImages,
            pendingEditImage = editingImage,
        )
    }
}

/**
 * A small FilterChip used for the date quick picks. Whether it is selected is decided by the
 * caller.
 */
@Composable
private fun DueDateChip(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    androidx.compose.material3.FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = {
            Text(
                text = label,
                fontSize = 11.sp,
            )
        },
    )
}

// ── Date Utilities ────────────────────────────────────

private fun isSameDay(t1: Long, t2: Long, locale: java.util.Locale): Boolean {
    // Both times are formatted as year, month and day in the formatter's default time zone, so
    // they match when they fall on the same local calendar day. Example: 00:10 and 23:59 of one
    // day give the same string.
    val df = java.text.SimpleDateFormat("yyyyMMdd", locale)
    return df.format(java.util.Date(t1)) == df.format(java.util.Date(t2))
}

/** Returns end-of-day (23:59:59.999) millis for a given date offset. */
private fun endOfDayMillis(dayOffset: Int = 0): Long {
    // Adds the offset to today's local date and takes 23:59:59.999 in the system zone. With offset
    // 1, the result is the last millisecond of tomorrow.
    return java.time.LocalDate.now()
        .plusDays(dayOffset.toLong())
        .atTime(23, 59, 59, 999_000_000)
        .atZone(java.time.ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
}
