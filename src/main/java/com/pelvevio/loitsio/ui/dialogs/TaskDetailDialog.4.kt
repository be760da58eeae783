package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.util.CameraCapture
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

// Click handlers for the task detail dialog's buttons.
private fun cloneTaskClick(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    task: Task
) {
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
    triggerHaptic(25)
    soundManager.playSound("click", state.isSoundEnabled)
    // A blank description falls back to the title as the note's only entry.
    viewModel.saveNote(
        titleTextDelegate.value,
        descriptionTextDelegate.value.ifBlank { titleTextDelegate.value }.let(::listOf),
        task.id
    )
    viewModel.hideTaskDetail()
}

private fun cameraClick(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    pendingCameraUriDelegate: MutableState<Uri?>
) {
    val uri = CameraCapture.createOutputUri(context)
    // A fresh output location is created on each press, so a retake does not reuse the previous
    // photo's target.
    pendingCameraUriDelegate.value = uri
    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // These grants let the camera app read and write the output uri, which it otherwise could
        // not access.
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
    reminders: SnapshotStateList<Long>,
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
    // The reminders are copied with toList, so later edits to the dialog's state list do not
    // change what was saved.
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
    // The dialog closes only after the update call, so the values are read while the dialog state
    // is still in place.
    viewModel.hideTaskDetail()
}

private fun deleteClick(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    task: Task
) {
    // A longer pulse than the other buttons' 25 sets deletion apart, since it cannot be undone
    // from this dialog.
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
    viewModel.hideTaskDetail()
}
