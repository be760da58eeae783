package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onTimerNameEdited(
    scope: CoroutineScope,
    timerName: MutableState<String>,
    viewModel: MainViewModel,
    timer: TaskTimerEntity,
    name: String
) {
    // The field updates at once. The rename is saved in the background, so typing is not held up
    // by storage.
    timerName.value = name
    scope.launch { viewModel.renameTimer(timer, name) }
}

// Pausing stores the elapsed time; starting keeps the stored elapsed time and records the start.
private fun toggleTimerRunning(
    timer: TaskTimerEntity,
    currentElapsed: Long,
    scope: CoroutineScope,
    viewModel: MainViewModel,
    taskTimers: SnapshotStateList<TaskTimerEntity>
) {
    val now = System.currentTimeMillis()
    val updated = if (timer.isRunning) {
        // Pausing takes the elapsed value from the caller and clears startedAt.
        timer.copy(elapsed = currentElapsed, startedAt = null, isRunning = false)
    } else {
        // Resuming leaves the stored elapsed as it is. The time counted from startedAt has to be
        // added to it to get the running total.
        timer.copy(startedAt = now, isRunning = true)
    }
    // Both the updated copy and the original timer are passed, so the call receives both the old
    // and the new state.
    scope.launch { viewModel.updateTimer(updated, taskTimers, timer) }
}

private fun restartTimer(
    scope: CoroutineScope,
    viewModel: MainViewModel,
    timer: TaskTimerEntity,
    taskTimers: SnapshotStateList<TaskTimerEntity>
) {
    scope.launch { viewModel.restartTimer(timer, taskTimers) }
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

    // An empty category text matches every entry, since contains("") is true, so the full list
    // shows until the user types. Matching ignores case and works on any substring.
    val filteredCategories = existingCategories.filter { it.contains(categoryText.value, ignoreCase = true) }
    // The menu is left out entirely when the task is completed or nothing matches. Typing a new
    // category name therefore hides the list rather than showing an empty one.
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
    // Picking a suggestion replaces the whole typed text.
    categoryText.value = cat
    isCategoryMenuExpanded.value = false
    triggerHaptic(20L)
}
