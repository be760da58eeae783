package com.pelvevio.loitsio.ui.dialogs

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.ui.components.DirectionalShadow
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun editingImageOf(state: MutableState<TaskImageEntity?>): TaskImageEntity? = state.value
/**
 * Unlike the other accessors this one is internal, so other code in the module can open or close
 * image editing.
 */
internal fun setEditingImage(state: MutableState<TaskImageEntity?>, v: TaskImageEntity?) { state.value = v }

private fun pendingCameraUriOf(state: MutableState<Uri?>): Uri? = state.value
private fun setPendingCameraUri(state: MutableState<Uri?>, v: Uri?) { state.value = v }

/** Consumes the pending camera URI and stores the photo when the capture succeeded on an open task. */
private fun taskDetailCameraResult(
    isCompleted: Boolean, scope: CoroutineScope, pendingCameraUri: MutableState<Uri?>,
    imageStore: EncryptedTaskImageStore, task: Task, context: Context, taskImages: SnapshotStateList<TaskImageEntity>,
    result: ActivityResult
) {
        // Read the URI before clearing it, so this result still sees the capture target it belongs
        // to.
        val capturedUri = pendingCameraUriOf(pendingCameraUri)
        // Clear the URI on every result, including cancel and failure, so a later launch never
        // picks up a stale target from an earlier capture.
        setPendingCameraUri(pendingCameraUri, null)
        // Store only when the camera reported RESULT_OK, a target URI existed, and the task is
        // still open. A task completed while the camera was open gets no new photo.
        if (result.resultCode == Activity.RESULT_OK && capturedUri != null && !isCompleted) {
            // Storing runs on the caller's scope, so it never blocks this callback, and it stops
            // if that scope is cancelled.
            scope.launch { taskDetailCameraCapture(imageStore, capturedUri, task, context, taskImages) }
        }
}

/**
 * These accessors only forward to the state holder. A read during composition still subscribes the
 * caller to recomposition when the value changes.
 */
private fun titleTextOf(state: MutableState<String>): String = state.value
private fun setTitleText(state: MutableState<String>, v: String) { state.value = v }
private fun descriptionTextOf(state: MutableState<String>): String = state.value
private fun setDescriptionText(state: MutableState<String>, v: String) { state.value = v }
private fun categoryTextOf(state: MutableState<String>): String = state.value
private fun setCategoryText(state: MutableState<String>, v: String) { state.value = v }
/**
 * MutableIntState is read through intValue, which avoids boxing the priority on every read.
 */
private fun priorityOf(state: MutableIntState): Int = state.intValue
private fun setPriority(state: MutableIntState, v: Int) { state.intValue = v }
private fun dueDateOf(state: MutableState<Long?>): Long? = state.value
private fun setDueDate(state: MutableState<Long?>, v: Long?) { state.value = v }
private fun expiresAtOf(state: MutableState<Long?>): Long? = state.value
private fun setExpiresAt(state: MutableState<Long?>, v: Long?) { state.value = v }
private fun respawnOf(state: MutableState<Boolean>): Boolean = state.value
private fun setRespawn(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun respawnModeOf(state: MutableState<TaskRespawnMode>): TaskRespawnMode = state.value
private fun setRespawnMode(state: MutableState<TaskRespawnMode>, v: TaskRespawnMode) { state.value = v }
private fun respawnIntervalDaysOf(state: MutableIntState): Int = state.intValue
private fun setRespawnIntervalDays(state: MutableIntState, v: Int) { state.intValue = v }
private fun reminderOffsetMillisOf(state: MutableState<Long?>): Long? = state.value
private fun setReminderOffsetMillis(state: MutableState<Long?>, v: Long?) { state.value = v }
private fun isAlarmEnabledOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsAlarmEnabled(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun isCategoryMenuExpandedOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsCategoryMenuExpanded(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isDatePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsDatePickerVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isTimePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsTimePickerVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isExpiresDatePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsExpiresDatePickerVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isExpiresTimePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsExpiresTimePickerVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isReminderTimePickerVisibleOf(state: MutableState<Boolean>): Boolean = state.value
private fun setIsReminderTimePickerVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }

@Composable
internal fun taskDetailDialogBody(
    isCompleted: Boolean, titleText: MutableState<String>, state: MainState, descriptionText: MutableState<String>,
    taskImages: SnapshotStateList<TaskImageEntity>, imageStore: EncryptedTaskImageStore, context: Context,
    scope: CoroutineScope, viewModel: MainViewModel, task: Task, taskTimers: SnapshotStateList<Any?>, categoryText: MutableState<String>,
    existingCategories: List<String>, triggerHaptic: (Int) -> Unit, priority: MutableIntState,
    respawn: MutableState<Boolean>, respawnMode: MutableState<TaskRespawnMode>,
    respawnIntervalDays: MutableIntState, dueDate: MutableState<Long?>,
    locale: Locale, reminders: SnapshotStateList<Any?>,
    expiresAt: MutableState<Long?>, soundManager: SoundManager, linkedNotes: List<Any?>,
    pendingCameraUri: MutableState<Uri?>, cameraLauncher: ManagedActivityResultLauncher<*, *>,
    reminderOffsetMillis: MutableState<Long?>, isAlarmEnabled: MutableState<Boolean>,
    editingImage: MutableState<TaskImageEntity?>, isCategoryMenuExpanded: MutableState<Boolean>,
    isDatePickerVisible: MutableState<Boolean>, isTimePickerVisible: MutableState<Boolean>,
    isReminderTimePickerVisible: MutableState<Boolean>, isExpiresDatePickerVisible: MutableState<Boolean>,
    isExpiresTimePickerVisible: MutableState<Boolean>
) {
    // The negative offset moves the shadow upward, so it shows above the card's top edge rather
    // than below it.
    DirectionalShadow(color = Color.Black.copy(alpha = 0.75f), blurRadius = 14.dp, offsetY = (-6).dp) {
        // Padding comes after the size modifiers, so the 16 dp inset is taken out of the 90%
        // height. On an 800 dp tall space the card box is 720 dp and the visible card is 688 dp.
        Card(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.95f))
        ) {
            // Every state holder is passed through unchanged. This body only frames the content,
            // and all edits go to the same state objects the caller owns.
            taskDetailContent(isCompleted, titleText, state, descriptionText, taskImages, imageStore, context, scope, viewModel, task, taskTimers, categoryText, existingCategories, triggerHaptic, priority, respawn, respawnMode, respawnIntervalDays, dueDate, locale, reminders, expiresAt, soundManager, linkedNotes, pendingCameraUri, cameraLauncher, reminderOffsetMillis, isAlarmEnabled, editingImage, isCategoryMenuExpanded, isDatePickerVisible, isTimePickerVisible, isReminderTimePickerVisible, isExpiresDatePickerVisible, isExpiresTimePickerVisible)
        }
    }
}
