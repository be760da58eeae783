/*
 * Builds the Compose dialog for creating or editing a note, with a title, content blocks, an
 * optional link to a task, and encrypted image attachments. The note's identity comes from
 * `ownerId`, which keys the remembered photo list, the capture URI and the database lookups. A
 * camera photo flows from `CameraCapture.createOutputUri` to `pendingCaptureUri`, through the
 * activity result, into `EncryptedTaskImageStore`, and then into `notePhotos`. It is also written
 * to the note image DAO when the note already has an id. Saving hands the title, the blocks, the
 * linked task id, `ownerId` and a snapshot of the photos to `onSave`.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.ui.components.ImageEditorDialog
import com.pelvevio.loitsio.ui.components.SaveImageButton
import com.pelvevio.loitsio.util.CameraCapture
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewmodel.MainState
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun AddNoteDialog(
    state: MainState,
    onDismiss: () -> Unit,
    onSave: (String, List<String>, String?, String, List<NoteImageEntity>) -> Unit
) {
    val editingNote = state.editingNote
    // Uses the existing note's id when it is non-blank; otherwise it uses a random UUID. For
    // example, a null note or an id of "" both produce a fresh UUID. Keying on `editingNote?.id`
    // keeps the same UUID across recompositions until the id changes.
    val ownerId = remember(editingNote?.id) { editingNote?.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val imageStore = remember { EncryptedTaskImageStore(context) }
    // Keyed on `ownerId`, so switching to another note starts with an empty list; the effect below
    // then refills it.
    val notePhotos = remember(ownerId) { mutableStateListOf<NoteImageEntity>() }
    // The activity result carries only a result code and not the output location, so the URI
    // handed to the camera is kept here for the callback to read.
    var pendingCaptureUri by remember(ownerId) { mutableStateOf<Uri?>(null) }
    // The state holder is kept as its own object so it can be passed to `updateNoteImage`, while
    // the delegated `imageBeingEdited` serves reads and writes inside this function.
    val imageBeingEditedState = remember { mutableStateOf<NoteImageEntity?>(null) }
    var imageBeingEdited by imageBeingEditedState
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val capturedUri = pendingCaptureUri
        // Cleared before the result is handled, so a later result cannot pick up the URI of an
        // earlier capture.
        pendingCaptureUri = null
        if (result.resultCode == Activity.RESULT_OK && capturedUri != null) {
            scope.launch {
                val noteId = ownerId.also { saveNote(context, editingNote, it) }
                // Any exception from decrypting or storing becomes null and leads to the failure
                // toast in the else branch.
                val saved = runCatching {
                    imageStore.saveImageFromUri(context.contentResolver, capturedUri, noteId)
                }.getOrNull()
                if (saved != null) {
                    notePhotos += saved
                    Toast.makeText(context, "Image stored for Note I.D: $noteId", Toast.LENGTH_SHORT).show()
                    // Rows are inserted immediately only for a note that already has an id; a new
                    // note's photos stay in `notePhotos` until they are passed through `onSave`.
                    if (editingNote?.id?.isNotBlank() == true) {
                        LoitsioDatabase.getInstance(context).noteImageDao().insert(saved)
                        // Counts only the photos whose `noteId` matches this owner, not the whole
                        // list.
                        Toast.makeText(context, "Note images: ${notePhotos.count { it.noteId == noteId }}", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "Camera photo could not be saved safely", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Runs again whenever the owner id or the note changes. The list is cleared first so images
    // from a previous note do not remain, then refilled from the DAO by `ownerId` when a note is
    // being edited.
    LaunchedEffect(ownerId, editingNote) {
        notePhotos.clear()
        if (editingNote != null) {
            notePhotos += LoitsioDatabase.getInstance(context).noteImageDao().forNote(ownerId)
        }
    }

    // These `remember` calls have no keys, so the fields take the note's values only on first
    // composition and are not reset if `editingNote` changes later.
    val noteTitle = remember { mutableStateOf(editingNote?.title ?: "") }
    val noteContentBlocks = remember {
        mutableStateListOf<String>().apply {
            // If the stored blocks list is empty, the single `content` string becomes one block;
            // if there is no note or no list, one empty block is used. For example, `contentBlocks
            // = []` with `content = "abc"` gives `["abc"]`.
            addAll(editingNote?.contentBlocks?.ifEmpty { listOf(editingNote.content) } ?: listOf(""))
        }
    }
    val linkedTaskId = remember { mutableStateOf(editingNote?.linkedTaskId) }
    var showTaskPicker by remember { mutableStateOf(false) }
    // Completed tasks are excluded, so a note linked to a finished or deleted task has no
    // `selectedTask`, and the chip shows "Task not found".
    val activeTasks = state.tasks.map { it.task }.filter { !it.completed }
    val selectedTask = activeTasks.find { it.id == linkedTaskId.value }

    // `toList()` in the confirm callback hands `onSave` snapshots, not the live state lists.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { SaveImageButton(onClick = { onSave(noteTitle.value, noteContentBlocks.toList(), linkedTaskId.value, ownerId, notePhotos.toList()) }) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (editingNote?.title.isNullOrBlank()) "New Note" else "Edit Note", fontWeight = FontWeight.Bold, color = Color.Cyan) },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Images", modifier = Modifier.weight(1f), color = Color.White)
                    IconButton(
                        enabled = ownerId.isNotBlank(),
                        onClick = {
                            val uri = CameraCapture.createOutputUri(context)
                            scope.launch {
                                // `saveNote` runs here before the camera opens and again when the
                                // result arrives, so the image row's note exists.
                                val noteId = ownerId.also { saveNote(context, editingNote, it) }
                                Toast.makeText(context, "Storing camera photo as image for Note I.D: $noteId", Toast.LENGTH_SHORT).show()
                            }
                            pendingCaptureUri = uri
                            takePicture.launch(
                                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                    // Grants the camera app permission to read and write the
                                    // content URI passed in `EXTRA_OUTPUT`; without it, the app
                                    // could not write the full-size image there.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                }
                            )
                        }
                    ) { Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Attach camera photo", tint = Color.Green) }
                }
                Text(
                    "Stored images: ${notePhotos.size}",
                    color = if (notePhotos.isEmpty()) Color.Gray else Color(0xFF8DFF8A),
                    fontSize = 10.sp
                )
                Text("Note ID: $ownerId", color = Color.DarkGray, fontSize = 8.sp, maxLines = 1)
                // Shown only for notes without a stored id, whose photos are not yet in the
                // database.
                if (editingNote?.id.isNullOrBlank()) {
                    Text("Image will be kept with this Note when saved.", color = Color.Gray, fontSize = 10.sp)
                }
                notePhotos.forEach { image ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The image is decrypted and decoded on each recomposition of this row. A
                        // failure in `open` is caught, and `decodeByteArray` returns null for
                        // bytes it cannot decode, so both cases fall through to the error text.
                        val bitmap = runCatching { imageStore.open(image.encryptedFileName) }
                            .mapCatching { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                            .getOrNull()
                        if (bitmap != null) {
                            Image(bitmap.asImageBitmap(), contentDescription = "Note attachment", modifier = Modifier.size(72.dp))
                        } else {
                            Text("Image could not be decoded", color = Color.Red, fontSize = 10.sp)
                        }
                        Text("owner=${image.noteId}", color = Color.DarkGray, fontSize = 7.sp, maxLines = 1)
                        TextButton(onClick = {
                            imageStore.saveToGallery(
                                fileName = image.encryptedFileName,
                                mimeType = image.mimeType,
                                displayName = "loitsio_${image.id}.jpg"
                            )
                            Toast.makeText(context, "Image saved to gallery", Toast.LENGTH_SHORT).show()
                        }) { Text("Save Gallery") }
                        // Setting this state opens `ImageEditorDialog` in the block at the end of
                        // this function.
                        TextButton(onClick = { imageBeingEdited = image }) { Text("Edit") }
                        IconButton(onClick = {
                            scope.launch {
                                // The live `notePhotos` list is passed in, so the helper can work
                                // on the displayed list directly.
                                deleteNoteImage(context, image, imageStore, notePhotos)
                            }
                        }) { Icon(Icons.Default.Delete, contentDescription = "Delete image", tint = Color.Red) }
                    }
                }
                OutlinedTextField(value = noteTitle.value, onValueChange = { noteTitle.value = it }, label = { Text("Title") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Each field writes back by index, so edits land on the block at that position in
                // `noteContentBlocks`.
                noteContentBlocks.forEachIndexed { index, block ->
                    Row(verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = block,
                            onValueChange = { noteContentBlocks[index] = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Content ${index + 1}") },
                            minLines = 3
                        )
                        // Disabled at one block, and `onClick` checks the size again, so the list
                        // never drops below one block.
                        IconButton(
                            onClick = { if (noteContentBlocks.size > 1) noteContentBlocks.removeAt(index) },
                            enabled = noteContentBlocks.size > 1
                        ) { Text("\u2212", color = if (noteContentBlocks.size > 1) Color.Red else Color.Gray, fontSize = 24.sp) }
                    }
                    // The add button is drawn only beneath the last block; it appends an empty
                    // block, which then becomes the new last block.
                    if (index == noteContentBlocks.lastIndex) {
                        IconButton(onClick = { noteContentBlocks += "" }) { Icon(Icons.Default.Add, contentDescription = "Add new note block", tint = Color.Cyan) }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("Link to Task", color = Color.White, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                FilterChip(
                    selected = showTaskPicker,
                    onClick = { showTaskPicker = !showTaskPicker },
                    label = { Text(selectedTask?.title ?: if (linkedTaskId.value != null) "Task not found" else "No linked task", fontSize = 12.sp) },
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Choose linked task", modifier = Modifier.size(14.dp)) }
                )
                DropdownMenu(expanded = showTaskPicker, onDismissRequest = { showTaskPicker = false }, modifier = Modifier.fillMaxWidth(0.9f)) {
                    // The first entry clears the link by setting the task id to null, which the
                    // chip shows as "No linked task".
                    DropdownMenuItem(
                        text = { Text("No linked task", color = Color.Gray, fontSize = 12.sp) },
                        onClick = { linkedTaskId.value = null; showTaskPicker = false }
                    )
                    activeTasks.forEach { task ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(task.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    // A blank description is replaced with "No description", kept
                                    // to one line.
                                    Text(task.description.takeIf { it.isNotBlank() } ?: "No description", color = Color.Gray, fontSize = 10.sp, maxLines = 1)
                                }
                            },
                            onClick = {
                                linkedTaskId.value = task.id
                                showTaskPicker = false
                            }
                        )
                    }
                }
            }
        },
        containerColor = Color.Black.copy(alpha = 0.9f)
    )

    imageBeingEdited?.let { image ->
        // Decrypted bytes are reloaded only when a different image is opened in the editor
        val imageBytes = remember(image.id) { runCatching { imageStore.open(image.encryptedFileName) }.getOrNull() }
        // If decryption fails, `imageBytes` is null and no editor is drawn, although
        // `imageBeingEdited` stays set.
        imageBytes?.let { bytes ->
            ImageEditorDialog(bytes, { imageBeingEdited = null }) { edited ->
                scope.launch {
                    // The state holder and the live photo list are passed along, so the helper can
                    // work on both.
                    updateNoteImage(edited, imageStore, image, context, notePhotos, imageBeingEditedState)
                    // The editor is closed only after `updateNoteImage` returns, so it stays open
                    // while the save runs.
                    imageBeingEdited = null
                }
            }
        }
    }
}
