/*
 * Shows the notes tab as a header with an add button, a list of note cards, and a delete flow that
 * first asks for confirmation and then offers an undo. NotesTabContent holds the tab's state: a
 * map of decrypted background bitmaps loaded per note id, and a pending note plus a dialog flag
 * that carry a delete request from a card to the dialog and then to the undo bar. NoteItem draws
 * one card from the note, its bitmap and callbacks already bound to that note. Notes are changed
 * only through the callbacks passed in. The top-level composable values hold fixed icon and text
 * slot contents.
 */
package com.pelvevio.loitsio.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.domain.model.Note
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

/**
 * Button slot content with a RowScope receiver, so it fits the content parameter of TextButton.
 * The light green is the same tint used here for the linked-task label.
 */
val UndoButtonText: @Composable (RowScope.() -> Unit) =
    { Text("Undo", color = Color(0xFF8DFF8A)) }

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
            // A null content description marks the icon as decorative, so accessibility services
            // announce only the two texts below it.
            Icon(Icons.AutoMirrored.Filled.Note, null, modifier = Modifier.size(64.dp), tint = Color.Gray.copy(alpha = 0.5f))
            Spacer(Modifier.height(16.dp))
            Text("NO NOTES", color = Color.White.copy(alpha = 0.8f), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text("TAP + TO CREATE", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }

val DeleteNoteTitle: @Composable (() -> Unit) = { Text("Delete Note?") }

val DeleteButtonText: @Composable (RowScope.() -> Unit) = { Text("Delete", color = Color.Red) }

val CancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

/**
 * The four card icon slots share a 20dp size. Each has its own content description, so screen
 * readers can tell them apart even though the tints repeat.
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

/**
 * Notes tab: header, undo bar, note list and delete confirmation dialog.
 */
@Composable
fun NotesTabContent(
    state: MainState,
    viewModel: MainViewModel,
    soundManager: SoundManager,
    triggerHaptic: (Long, HapticType) -> Unit,
    notes: List<Note>,
    onAddNote: () -> Unit,
    onEditNote: (Note) -> Unit,
    onDeleteNote: (Note) -> Unit,
    onUndoDeleteNote: (Note) -> Unit,
    onCopyNote: (Note) -> Unit,
    onShareNote: (Note) -> Unit,
    onConvertToTask: (Note) -> Unit
) {
    // The one context serves two uses: building the image store and getting the database instance
    // inside the effect below.
    val context = LocalContext.current
    // remember keeps a single store across recompositions. A new one is built only when this
    // composable re-enters composition.
    val imageStore = remember { EncryptedTaskImageStore(context) }
    // Snapshot state map keyed by note id. Writing an entry recomposes the cards that read it, so
    // backgrounds appear one by one as they are decoded. A null value means the note was looked up
    // but gave no usable image.
    val noteBackgrounds = remember { mutableStateMapOf<String, Bitmap?>() }
    // Holds the note chosen through a card's delete button until Undo, Cancel or dismissal clears
    // it. It stays set after Confirm, so the undo bar can offer that note back.
    var pendingDelete by remember { mutableStateOf<Note?>(null) }
    // Kept apart from pendingDelete so that Confirm can hide the dialog while the note stays
    // available for undo.
    var showDeleteConfirmation by remember { mutableStateOf(false) }

    // Keyed on the list of ids, so the effect restarts, cancelling any load in progress, when a
    // note is added, removed or reordered. It does not restart when a note's title or content
    // changes under the same id, so an image changed that way is not reloaded then.
    LaunchedEffect(notes.map(Note::id)) {
        // Notes are handled one at a time on the effect's coroutine. With three notes, the first
        // card's background can appear before the third note's image has been queried.
        notes.forEach { note ->
            val image = LoitsioDatabase.getInstance(context).noteImageDao().forNote(note.id).firstOrNull()
            // The chain yields null at any failing step: no image row, no file name, open throwing
            // (caught by runCatching), or BitmapFactory returning null for bytes it cannot decode.
            // Each of these stores null, so the card is drawn without a background.
            noteBackgrounds[note.id] = image?.encryptedFileName?.let {
                runCatching { imageStore.open(it) }.getOrNull()
            }?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The undo bar renders whenever pendingDelete is set. Undo passes that same Note to
        // onUndoDeleteNote and then clears pendingDelete, which removes the bar.
        pendingDelete?.let { deleted ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF202840))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Note deleted",
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f)
                )
                TextButton(
                    onClick = {
                        onUndoDeleteNote(deleted)
                        pendingDelete = null
                    }
                ) { Text("UNDO") }
            }
        }

        // Header card. It stays above the list because the list below fills the remaining space.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            color = Color.Black.copy(alpha = 0.75f),
            shape = MaterialTheme.shapes.medium
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "NOTES",
                    color = Color.Cyan,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // Order on tap: haptic, then the click sound with the current sound setting passed
                // in, then onAddNote.
                IconButton(
                    onClick = {
                        triggerHaptic(40, HapticType.UI)
                        soundManager.playSound("click", state.isSoundEnabled)
                        onAddNote()
                    }
                ) { Text("+", color = Color.Green, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            }
        }

        // An empty list replaces the LazyColumn with a centered prompt. Tapping the prompt calls
        // onAddNote directly, without the haptic and sound that the header button adds.
        if (notes.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Surface(
                    modifier = Modifier.padding(24.dp).clickable { onAddNote() },
                    color = Color.Black.copy(alpha = 0.6f),
                    shape = MaterialTheme.shapes.large
                ) {
                    Text(
                        text = "Tap here to add a note.",
                        modifier = Modifier.padding(14.dp),
                        color = Color.Cyan,
                        fontSize = 14.sp
                    )
                }
            }
        } else {
            // Only visible cards are composed. Each card reads the bitmap for its own id, which
            // stays null until the effect has stored one.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The card's delete button only opens the confirmation dialog; onDeleteNote is not
                // called until Confirm is pressed. Haptic requests from the card are forwarded
                // with the UI type.
                items(notes) { note ->
                    NoteItem(
                        note = note,
                        state = state,
                        onEdit = { onEditNote(note) },
                        onDelete = {
                            pendingDelete = note
                            showDeleteConfirmation = true
                        },
                        onCopy = { onCopyNote(note) },
                        onShare = { onShareNote(note) },
                        onConvertToTask = { onConvertToTask(note) },
                        triggerHaptic = { triggerHaptic(it, HapticType.UI) },
                        soundManager = soundManager,
                        isSoundEnabled = state.isSoundEnabled,
                        backgroundBitmap = noteBackgrounds[note.id]
                    )
                }
            }
        }
    }

    // The dialog needs both pendingDelete and the flag. Back press, an outside tap and Cancel all
    // clear both, so no undo bar remains. Confirm calls onDeleteNote and clears only the flag.
    pendingDelete?.let { deleted ->
        if (showDeleteConfirmation) {
            AlertDialog(
                onDismissRequest = {
                    showDeleteConfirmation = false
                    pendingDelete = null
                },
                confirmButton = {
                    TextButton(onClick = {
                        onDeleteNote(deleted)
                        showDeleteConfirmation = false
                    }) { Text("Confirm") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showDeleteConfirmation = false
                        pendingDelete = null
                    }) { Text("Cancel") }
                },
                title = { Text("Delete this note?") },
                text = { Text("Delete '${deleted.title}'?") }
            )
        }
    }
}

/**
 * Renders a single note card; tap edits, long-press copies.
 */
@Composable
internal fun NoteItem(
    note: Note,
    state: MainState,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onConvertToTask: () -> Unit,
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    isSoundEnabled: Boolean,
    backgroundBitmap: Bitmap?
) {
    val context = LocalContext.current
    val imageStore = remember { EncryptedTaskImageStore(context) }
    // The Surface sets the card's minimum height and a 50% black backing. Gesture handling is
    // attached here, so a tap anywhere on the card outside the icon buttons reaches it.
    Surface(
        modifier = Modifier
            .heightIn(min = 120.dp) // Adaptive heights based on content
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .pointerInput(note, isSoundEnabled) {
                // Keyed on the note and the sound setting, so an edited note or a toggled sound
                // installs the detector again with the callbacks of the note as it is now. Tap
                // edits and long-press copies. The icon buttons below call their callbacks with no
                // haptic or sound.
                detectTapGestures(
                    onTap = {
                        triggerHaptic(25)
                        soundManager.playSound("click", isSoundEnabled)
                        onEdit()
                    },
                    onLongPress = {
                        triggerHaptic(35)
                        onCopy()
                    }
                )
            },
        color = Color.Black.copy(alpha = 0.5f),
        shape = MaterialTheme.shapes.medium
    ) {
        // Draws the background behind the text. matchParentSize gives the image and its overlay
        // the Box's size after the Column has been measured, so the card's height follows its
        // text, at least 120dp, and never the bitmap's size.
        Box(contentAlignment = Alignment.TopStart) {
            if (backgroundBitmap != null) {
                // FillBounds stretches the bitmap to the card exactly and ignores its aspect
                // ratio. A 1000x1000 image on a 360x150 card is squashed vertically.
                Image(
                    bitmap = backgroundBitmap.asImageBitmap(),
                    contentDescription = "Note background",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds
                )
                // Black at 48% alpha is drawn over the image to darken it behind the white text.
                // Without a bitmap, this layer is left out and the Surface's own color is the only
                // backing.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.48f))
                )
            }
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Limited to one line, so a long title is cut off rather than wrapped.
                    Text(
                        text = note.title,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )

                    // Buttons from left to right: convert, share, edit, delete. The edit button
                    // and a tap on the card both reach onEdit. Delete only signals the parent,
                    // which opens the confirmation dialog.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        IconButton(onClick = onConvertToTask) {
                            Text("→", color = Color.Yellow, fontSize = 14.sp)
                        }
                        IconButton(onClick = onShare) {
                            Text("↑", color = Color.Green, fontSize = 14.sp)
                        }
                        IconButton(onClick = onEdit) {
                            Text("✎", color = Color.Cyan, fontSize = 14.sp)
                        }
                        IconButton(onClick = onDelete) {
                            Text("-", color = Color.Red, fontSize = 14.sp)
                        }
                    }
                }

                // Bullet point rendered content lines
                val activeLines = note.contentBlocks.filter { it.isNotBlank() }
                // Blank blocks are dropped first, so a note whose blocks are all empty shows only
                // its title. Each line is capped at two lines, and weight(1f) gives the text the
                // width left after the bullet, so it wraps beside the bullet.
                activeLines.forEach { line ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("•", color = Color.Cyan, fontSize = 14.sp, modifier = Modifier.padding(end = 6.dp))
                        Text(
                            text = line,
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            maxLines = 2,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // Searches state.tasks by id on every recomposition. When no task matches, a
                // generic label is shown instead of nothing, so the link itself is still visible.
                note.linkedTaskId?.let { linkedId ->
                    val linkedTask = state.tasks.find { it.task.id == linkedId }
                    Text(
                        text = linkedTask?.task?.title ?: "Linked task",
                        color = Color(0xFF8DFF8A).copy(alpha = 0.7f),
                        fontSize = 10.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }

                // The note id is printed in 7sp dark gray on a single line beneath the content.
                Text(
                    text = "ID: ${note.id}",
                    color = Color.DarkGray,
                    fontSize = 7.sp,
                    maxLines = 1
                )
            }
        }
    }
}
