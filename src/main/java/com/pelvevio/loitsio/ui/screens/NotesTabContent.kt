package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Held in a top-level val so one lambda instance is shared rather than created per call site; the
 * RowScope receiver matches the content slot of Material3 buttons.
 */
val UndoButtonText: @Composable (RowScope.() -> Unit) =
    { Text("Undo", color = Color(0xFF8DFF8A)) }

/**
 * Accessibility services read this description, as the control shows no text.
 */
val AddNoteIcon: @Composable (() -> Unit) =
    { Icon(Icons.Filled.Add, "Add Note", tint = Color.Cyan) }

// Placeholder shown when the notes list is empty
val EmptyNotesPlaceholder: @Composable (() -> Unit) =
    {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null content description marks the icon as decorative, since the two texts below
            // already say the list is empty.
            Icon(Icons.AutoMirrored.Filled.Note, null, modifier = Modifier.size(64.dp), tint = Color.Gray.copy(alpha = 0.5f))
            Spacer(Modifier.height(16.dp))
            // Alpha 0.8 here and 0.5 on the hint rank the heading above the instruction.
            Text("NO NOTES", color = Color.White.copy(alpha = 0.8f), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text("TAP + TO CREATE", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }

val DeleteNoteTitle: @Composable (() -> Unit) = { Text("Delete Note?") }

val DeleteButtonText: @Composable (RowScope.() -> Unit) = { Text("Delete", color = Color.Red) }

val CancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

/**
 * The four action icons share 20.dp so they match each other; AddNoteIcon sets no size and takes
 * Icon's default.
 */
val ConvertToTaskIcon: @Composable (() -> Unit) =
    {
        Icon(
            Icons.Filled.Checklist,
            "Convert to task",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF8DFF8A)
        )
    }

val ShareIcon: @Composable (() -> Unit) =
    {
        Icon(
            Icons.Filled.Share,
            "Share",
            modifier = Modifier.size(20.dp),
            tint = Color.Cyan.copy(alpha = 0.7f)
        )
    }

val EditIcon: @Composable (() -> Unit) =
    {
        Icon(
            Icons.Filled.Edit,
            "Edit",
            modifier = Modifier.size(20.dp),
            tint = Color.Cyan.copy(alpha = 0.7f)
        )
    }

val DeleteIcon: @Composable (() -> Unit) =
    {
        Icon(
            Icons.Filled.Delete,
            "Delete",
            modifier = Modifier.size(20.dp),
            tint = Color.Red.copy(alpha = 0.7f)
        )
    }
