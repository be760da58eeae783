/*
 * Two wizard-step composables for a quest form. Every value they show comes from the caller, and
 * every edit is reported back through a callback, so the caller owns the form state and supplies
 * new values on the next recomposition. The only local state is whether the category dropdown is
 * open. The checklist step addresses each subtask by its position in the list it was given.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R

/**
 * Collects a quest's title, description and category. A non-null error marks only the title field
 * and is shown beneath it.
 */
@Composable
internal fun QuestIdentityStep(
    title: String,
    onTitleChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    category: String,
    onCategoryChange: (String) -> Unit,
    error: String?,
    existingCategories: List<String>
) {
    // Kept across recompositions with remember but not saved across configuration changes.
    var isExpanded by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Typed text is not stored here. The field only changes once the caller passes the updated
        // title back in.
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.quest_title)) },
            isError = error != null,
            maxLines = 2
        )
        // The error text is shown only while the caller still passes a non-null error, so clearing
        // it is up to the caller.
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }

        OutlinedTextField(
            value = description,
            onValueChange = onDescriptionChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.quest_description)) },
            minLines = 4,
            maxLines = 7
        )

        // The expand callback ignores the requested value and flips the current one, so each tap
        // on the anchor alternates between open and closed.
        ExposedDropdownMenuBox(
            expanded = isExpanded,
            onExpandedChange = { isExpanded = !isExpanded }
        ) {
            // PrimaryEditable keeps the field typeable while it anchors the menu, so a category
            // does not have to be one of the suggestions.
            OutlinedTextField(
                value = category,
                onValueChange = onCategoryChange,
                modifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
                    .fillMaxWidth(),
                label = { Text(stringResource(R.string.quest_category)) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded) },
                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                singleLine = true
            )

            // Suggest existing categories that match the typed text
            val filteredCategories = existingCategories.filter { it.contains(category, ignoreCase = true) }
            // With an empty category every entry matches, because contains("") is true, and all
            // existing categories are listed. When nothing matches, no menu is drawn, but
            // isExpanded keeps its value, so the menu can reappear open once typing makes a match.
            if (filteredCategories.isNotEmpty()) {
                ExposedDropdownMenu(
                    expanded = isExpanded,
                    onDismissRequest = { isExpanded = false }
                ) {
                    // Picking a suggestion sends it through the same callback as typing, then
                    // closes the menu.
                    filteredCategories.forEach { cat ->
                        DropdownMenuItem(
                            text = { Text(cat) },
                            onClick = {
                                onCategoryChange(cat)
                                isExpanded = false
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Edits a variable-length list of subtask titles. Adding, removing and editing are all reported by
 * index, and the list itself is changed by the caller.
 */
@Composable
internal fun QuestChecklistStep(
    subtaskTitles: List<String>,
    onAddSubtask: () -> Unit,
    onRemoveSubtask: (Int) -> Unit,
    onSubtaskChange: (Int, String) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Quest checkpoints",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            IconButton(onClick = onAddSubtask) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = stringResource(R.string.add_subtask),
                    tint = Color.White
                )
            }
        }

        // Indices come from the list as currently passed in. After the caller removes an entry,
        // later rows shift down one place and are relabelled.
        subtaskTitles.forEachIndexed { index, subtask ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Labels are 1-based, so the subtask at index 0 reads "Checkpoint 1".
                OutlinedTextField(
                    value = subtask,
                    onValueChange = { onSubtaskChange(index, it) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Checkpoint ${index + 1}") },
                    singleLine = true
                )
                // Only the index is reported. The caller decides what removal means, including for
                // the last remaining row.
                IconButton(onClick = { onRemoveSubtask(index) }) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.remove_subtask),
                        tint = Color.White.copy(alpha = 0.82f)
                    )
                }
            }
        }
    }
}
