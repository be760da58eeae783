package com.pelvevio.loitsio.ui.dialogs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.ImageEditorDialog
import com.pelvevio.loitsio.ui.components.TimePickerDialog
import com.pelvevio.loitsio.ui.components.rememberHapticTrigger
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TaskDetailDialog(
    state: MainState,
    completedTasks: List<Task>,
    viewModel: MainViewModel,
    soundManager: SoundManager,
) {
    // An active task wins over a completed one with the same id; completed tasks are searched only
    // when no active task matches.
    val activeTask = state.tasks.firstOrNull { it.task.id == state.selectedTaskId }
    val completedTask =
        if (activeTask == null) completedTasks.firstOrNull { it.id == state.selectedTaskId } else null
    // If neither list has the selected id, nothing is drawn, including the pickers below.
    val task =
        activeTask?.task
            ?: completedTask
            ?: return
    // True only when the task was found among the completed tasks.
    val isCompleted = completedTask != null
    val context = LocalContext.current
    val imageStore = remember { EncryptedTaskImageStore(context) }
    val scope = rememberCoroutineScope()
    // Keyed on task.id, so switching tasks starts with an empty list that the effect below
    // refills.
    val taskImages = remember(task.id) { mutableStateListOf<TaskImageEntity>() }
    // Not keyed on the task, so an open image edit survives a task switch.
    val editingImage = remember { mutableStateOf<TaskImageEntity?>(null) }
    val taskTimers = remember(task.id) { mutableStateListOf<TaskTimerEntity>() }

    // Camera support
    val pendingCameraUri =
        remember(task.id) {
            // Held as Any?, so the camera callback acts only when the value casts to a Uri; null
            // or any other value is ignored.
            mutableStateOf<Any?>(null)
        }
    // A photo is kept only on RESULT_OK and only for a task that is not completed. It is stored,
    // then inserted into the database, then added to the on-screen list, so the list shows only
    // images that were saved.
    val cameraLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK && !isCompleted) {
                (pendingCameraUri.value as? android.net.Uri)?.let { uri ->
                    scope.launch {
                        // A null stream saves nothing. use closes the stream after reading, even
                        // if reading throws.
                        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        if (bytes != null) {
                            val entity = imageStore.save(task.id, bytes)
                            LoitsioDatabase
                                .getInstance(context)
                                .taskImageDao()
                                .insert(entity)
                            taskImages.add(entity)
                        }
                    }
                }
            }
        }

    // Reruns on every task change. Clearing first keeps the previous task's images and timers from
    // showing under the new one.
    LaunchedEffect(task.id) {
        taskImages.clear()
        val dao = LoitsioDatabase.getInstance(context).taskImageDao()
        taskImages.addAll(dao.forTask(task.id))

        // Load timers
        taskTimers.clear()
        taskTimers.addAll(viewModel.loadTaskTimers(task.id))
    }

    // Timer updater
    LaunchedEffect(taskTimers.map { it.isRunning }) {
        // The loop ends on its own once no timer is running, so idle timers cost no wakeups.
        while (taskTimers.any { it.isRunning }) {
            delay(1000)
            // Writes every element back unchanged. This is a write to the snapshot list, so
            // anything reading the timers recomposes once a second while a timer runs.
            taskTimers.replaceAll { it }
        }
    }

    val linkedNotes = viewModel.getNotesForTask(state.selectedTaskId ?: "")

    // The drafts are keyed on task.id, so they are seeded from the task once. Later updates to the
    // same task do not overwrite edits in progress.
    val titleText = remember(task.id) { mutableStateOf(task.title) }
    val descriptionText = remember(task.id) { mutableStateOf(task.description) }
    val categoryText = remember(task.id) { mutableStateOf(task.category) }
    val priority = remember(task.id) { mutableIntStateOf(task.priority) }
    val dueDate = remember(task.id) { mutableStateOf(task.dueDate) }
    val expiresAt = remember(task.id) { mutableStateOf(task.expiresAt) }
    val respawn = remember(task.id) { mutableStateOf(task.respawn) }
    val respawnMode = remember(task.id) { mutableStateOf(task.respawnMode) }
    val respawnIntervalDays = remember(task.id) { mutableIntStateOf(task.respawnIntervalDays) }
    val reminders = remember(task.id) { mutableStateListOf<Long>().apply { addAll(task.reminders) } }
    val reminderOffsetMillis = remember(task.id) { mutableStateOf(task.reminderOffsetMillis) }
    val isAlarmEnabled = remember(task.id) { mutableStateOf(task.isAlarmEnabled) }
    val isCategoryMenuExpanded = remember { mutableStateOf(false) }

    // Extract existing categories dynamically
    val existingCategories =
        remember(state.tasks, completedTasks) {
            // These defaults are always offered even if no task uses them. distinct drops repeats,
            // and sorted uses plain string order: defaults + ["Work", "garden"] keeps one "Work"
            // and puts "garden" after every capitalised name.
            val defaults = listOf("General", "Work", "Personal", "Quest", "Health", "Social", "Study", "Hobby")
            val customCats = (state.tasks.map { it.task.category } + completedTasks.map { it.category })
            (defaults + customCats).distinct().sorted()
        }

    // States for picker dialogs
    var isDatePickerVisible = remember { mutableStateOf(false) }
    var isTimePickerVisible = remember { mutableStateOf(false) }
    var isExpiresDatePickerVisible = remember { mutableStateOf(false) }
    var isExpiresTimePickerVisible = remember { mutableStateOf(false) }
    var isReminderTimePickerVisible = remember { mutableStateOf(false) }

    val configuration = LocalConfiguration.current
    // Uses the first configured locale, the user's primary one.
    val locale = configuration.locales[0]

    // Haptic feedback trigger
    val hapticTrigger = rememberHapticTrigger(state, HapticType.UI)

    // The pickers are drawn outside this Dialog, as separate windows on top of it.
    Dialog(onDismissRequest = { viewModel.hideTaskDetail() }) {
        // These are the same state objects, not copies, so writes made inside the dialog content
        // reach the pickers drawn below.
        val pendingCameraUriRemembered = pendingCameraUri
        val cameraLauncherRemembered = cameraLauncher
        val reminderOffsetMillisMutableState = reminderOffsetMillis
        val isAlarmEnabledMutableState = isAlarmEnabled
        val editingImageMutableState = editingImage
        val isCategoryMenuExpandedMutableState = isCategoryMenuExpanded
        val isDatePickerVisibleMutableState = isDatePickerVisible
        val isTimePickerVisibleMutableState = isTimePickerVisible
        val isReminderTimePickerVisibleMutableState = isReminderTimePickerVisible
        val isExpiresDatePickerVisibleMutableState = isExpiresDatePickerVisible
        val isExpiresTimePickerVisibleMutableState = isExpiresTimePickerVisible

        TaskDetailDialogLambda70(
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
            hapticTrigger = hapticTrigger,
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
            pendingCameraUriRemembered = pendingCameraUriRemembered,
            cameraLauncherRemembered = cameraLauncherRemembered,
            reminderOffsetMillisMutableState = reminderOffsetMillisMutableState,
            isAlarmEnabledMutableState = isAlarmEnabledMutableState,
            editingImageMutableState = editingImageMutableState,
            isCategoryMenuExpandedMutableState = isCategoryMenuExpandedMutableState,
            isDatePickerVisibleMutableState = isDatePickerVisibleMutableState,
            isTimePickerVisibleMutableState = isTimePickerVisibleMutableState,
            isReminderTimePickerVisibleMutableState = isReminderTimePickerVisibleMutableState,
            isExpiresDatePickerVisibleMutableState = isExpiresDatePickerVisibleMutableState,
            isExpiresTimePickerVisibleMutableState = isExpiresTimePickerVisibleMutableState,
        )
    }

    // Date Picker Dialog
    if (TaskDetailDialogLambda55(isDatePickerVisible)) {
        // Falls back to the current time when the task has no due date.
        val datePickerState =
            rememberDatePickerState(
                initialSelectedDateMillis = TaskDetailDialogLambda29(dueDate) ?: System.currentTimeMillis(),
            )
        DatePickerDialog(
            onDismissRequest = { TaskDetailDialogLambda56(isDatePickerVisible, (false)) },
            confirmButton = {
                TaskDetailDialogLambda72(
                    hapticTrigger = hapticTrigger,
                    datePickerState = datePickerState,
                    dueDate = dueDate,
                    isDatePickerVisible = isDatePickerVisible,
                    isTimePickerVisible = isTimePickerVisible,
                )
            },
            dismissButton = {
                TaskDetailDialogLambda73(
                    hapticTrigger = hapticTrigger,
                    isDatePickerVisible = isDatePickerVisible,
                )
            },
            content = { TaskDetailDialogLambda74(datePickerState) },
        )
    }

    // Time Picker Dialog
    if (TaskDetailDialogLambda58(isTimePickerVisible)) {
        // Uses the device's default time zone. With no due date, the picker opens at the current
        // hour and minute.
        val cal =
            Calendar.getInstance().apply {
                TaskDetailDialogLambda29(dueDate)?.let { timeInMillis = it }
            }
        val timePickerState =
            rememberTimePickerState(
                initialHour = cal.get(Calendar.HOUR_OF_DAY),
                initialMinute = cal.get(Calendar.MINUTE),
            )

        TimePickerDialog(
            onDismissRequest = { TaskDetailDialogLambda59(isTimePickerVisible, (false)) },
            confirmButton = {
                TaskDetailDialogLambda77(
                    hapticTrigger = hapticTrigger,
                    dueDate = dueDate,
                    timePickerState = timePickerState,
                    isTimePickerVisible = isTimePickerVisible,
                )
            },
            dismissButton = {
                TaskDetailDialogLambda78(
                    hapticTrigger = hapticTrigger,
                    isTimePickerVisible = isTimePickerVisible,
                )
            },
            content = {
                TaskDetailDialogLambda79(timePickerState)
            },
        )
    }

    // Reminder Time Picker Dialog
    if (TaskDetailDialogLambda67(isReminderTimePickerVisible)) {
        // Remembered inside the condition, so every reopening of the reminder flow starts over
        // from the due date, or from now when there is none.
        val reminderDate =
            remember {
                mutableLongStateOf(TaskDetailDialogLambda29(dueDate) ?: System.currentTimeMillis())
            }
        // The reminder flow starts at the date step; the time step follows it.
        val isReminderDatePickerVisible = remember { mutableStateOf((true)) }
        val isReminderActualTimePickerVisible = remember { mutableStateOf((false)) }
        val reminderLabel = remember { mutableStateOf("") }
        val isAlarm =
            remember {
                // Starts enabled only when the priority equals 3.
                mutableStateOf(
                    (
                        TaskDetailDialogLambda26(priority) == 3
                    ),
                )
            }

        // Only one step shows at a time. Dismissing either step closes the whole reminder flow.
        if (TaskDetailDialogLambda84(isReminderDatePickerVisible)) {
            val datePickerState =
                rememberDatePickerState(
                    initialSelectedDateMillis = TaskDetailDialogLambda81(reminderDate),
                )
            DatePickerDialog(
                onDismissRequest = { TaskDetailDialogLambda68(isReminderTimePickerVisible, (false)) },
                confirmButton = {
                    TaskDetailDialogLambda96(
                        hapticTrigger = hapticTrigger,
                        datePickerState = datePickerState,
                        reminderDate = reminderDate,
                        isReminderDatePickerVisible = isReminderDatePickerVisible,
                        isReminderActualTimePickerVisible = isReminderActualTimePickerVisible,
                    )
                },
                content = { TaskDetailDialogLambda97(datePickerState) },
            )
        } else if (TaskDetailDialogLambda87(isReminderActualTimePickerVisible)) {
            // Unlike the due-date picker, this starts from the library defaults rather than the
            // task's time.
            val timePickerState = rememberTimePickerState()
            TimePickerDialog(
                onDismissRequest = { TaskDetailDialogLambda68(isReminderTimePickerVisible, (false)) },
                confirmButton = {
                    TaskDetailDialogLambda99(
                        hapticTrigger = hapticTrigger,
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
                    TaskDetailDialogLambda100(
                        hapticTrigger = hapticTrigger,
                        isReminderTimePickerVisible = isReminderTimePickerVisible,
                    )
                },
                content = {
                    TaskDetailDialogLambda101(
                        timePickerState = timePickerState,
                        reminderLabel = reminderLabel,
                        isAlarm = isAlarm,
                    )
                },
            )
        }
    }

    if (TaskDetailDialogLambda61(isExpiresDatePickerVisible)) {
        // Falls back to the current time when the task has no expiry.
        val datePickerState =
            rememberDatePickerState(
                initialSelectedDateMillis = TaskDetailDialogLambda32(expiresAt) ?: System.currentTimeMillis(),
            )
        DatePickerDialog(
            onDismissRequest = { TaskDetailDialogLambda62(isExpiresDatePickerVisible, (false)) },
            confirmButton = {
                TaskDetailDialogLambda103(
                    hapticTrigger = hapticTrigger,
                    datePickerState = datePickerState,
                    expiresAt = expiresAt,
                    isExpiresDatePickerVisible = isExpiresDatePickerVisible,
                    isExpiresTimePickerVisible = isExpiresTimePickerVisible,
                )
            },
            dismissButton = {
                TaskDetailDialogLambda104(
                    hapticTrigger = hapticTrigger,
                    isExpiresDatePickerVisible = isExpiresDatePickerVisible,
                )
            },
            content = { TaskDetailDialogLambda105(datePickerState) },
        )
    }

    if (TaskDetailDialogLambda64(isExpiresTimePickerVisible)) {
        // With no expiry set, the picker opens at the current hour and minute in the default time
        // zone.
        val cal =
            Calendar.getInstance().apply {
                TaskDetailDialogLambda32(expiresAt)?.let { timeInMillis = it }
            }
        val timePickerState =
            rememberTimePickerState(
                initialHour = cal.get(Calendar.HOUR_OF_DAY),
                initialMinute = cal.get(Calendar.MINUTE),
            )
        TimePickerDialog(
            onDismissRequest = { TaskDetailDialogLambda65(isExpiresTimePickerVisible, (false)) },
            confirmButton = {
                TaskDetailDialogLambda108(
                    hapticTrigger = hapticTrigger,
                    expiresAt = expiresAt,
                    timePickerState = timePickerState,
                    isExpiresTimePickerVisible = isExpiresTimePickerVisible,
                )
            },
            dismissButton = {
                TaskDetailDialogLambda109(
                    hapticTrigger = hapticTrigger,
                    isExpiresTimePickerVisible = isExpiresTimePickerVisible,
                )
            },
            content = {
                TaskDetailDialogLambda110(timePickerState)
            },
        )
    }

    TaskDetailDialogLambda6(editingImage)?.let { image ->
        val bytes = remember(image.id) { runCatching { imageStore.open(image.encryptedFileName) }.getOrNull() }
        if (bytes != null) {
            val onImageEditorDismissDetail = { TaskDetailDialogLambda7(editingImage,null) }

            val onImageEditorSaveDetail =
                { edited: ByteArray ->
                    TaskDetailDialogLambda111_1_1_0(
                        scope,
                        imageStore,
                        image,
                        context,
                        taskImages,
                        editingImage,
                        edited,
                    )
                }

            ImageEditorDialog(
                bytes = bytes,
                onDismiss = onImageEditorDismissDetail,
                onSave = onImageEditorSaveDetail,
            )
        }
    }
}
