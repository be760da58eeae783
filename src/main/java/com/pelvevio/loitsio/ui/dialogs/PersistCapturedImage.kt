/*
 * Saves a captured image from a Uri as an encrypted attachment of a note and adds it to the
 * on-screen list. The note row is upserted first, the Uri's bytes are imported into the encrypted
 * store, and the image size is decoded from the same Uri. A new image row is then inserted and
 * read back before the list changes. Any failure other than cancellation ends in a log entry and a
 * toast instead of propagating.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.data.local.entities.toEntity
import com.pelvevio.loitsio.domain.model.Note
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore

import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

private suspend fun persistCapturedImage(
    context: Context,
    note: Note?,
    noteId: String,
    imageStore: EncryptedTaskImageStore,
    pendingCaptureUri: Uri,
    noteImages: SnapshotStateList<NoteImageEntity>
) {
    try {
        val database = LoitsioDatabase.getInstance(context)
        val noteDao = database.noteDao()
        // With no note, a blank one with this id and the current time is written instead.
        val baseNote = note ?: Note(
            id = noteId,
            title = "",
            content = "",
            createdAt = System.currentTimeMillis(),
        )
        noteDao.upsertNote(baseNote.copy(id = noteId).toEntity())
        // A null import returns silently: no row, no list entry and no toast, though the note
        // upsert has already happened.
        val stored = imageStore.importUri(pendingCaptureUri) ?: return
        // A null stream or a decode failure leaves width and height null rather than aborting the
        // save.
        val bitmap = runCatching {
            context.contentResolver.openInputStream(pendingCaptureUri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        }.getOrNull()
        val image = NoteImageEntity(
            id = UUID.randomUUID().toString(),
            noteId = noteId,
            encryptedFileName = stored.fileName,
            mimeType = stored.mimeType,
            width = bitmap?.width,
            height = bitmap?.height,
            createdAt = System.currentTimeMillis(),
        )
        database.noteImageDao().insert(image)
        // Reading the row back makes a missing insert fail through check, which lands in the catch
        // below and shows a toast.
        val persistedImage = database.noteImageDao().forNote(noteId).firstOrNull { it.id == image.id }
        check(persistedImage != null) { "Attachment was not persisted" }
        noteImages.add(image)
    } catch (error: Exception) {
        // Cancellation is rethrown so that it is not reported as a save error.
        if (error is CancellationException) throw error
        // Any other exception, including from the note upsert, is logged and shown in a long toast.
        Log.e("LoitsioNoteImage", "Failed to persist Note image for $noteId", error)
        Toast.makeText(
            context,
            "Could not save image: ${error.message ?: "storage error"}",
            Toast.LENGTH_LONG,
        ).show()
    }
}
