/*
 * Replaces a note image with edited bytes by saving them as a new encrypted file and pointing the
 * row at it with the new type and size. The old file is deleted, the list entry is replaced and
 * the editing state is cleared.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore

internal suspend fun updateNoteImage(
    edited: ByteArray,
    imageStore: EncryptedTaskImageStore,
    image: NoteImageEntity,
    context: Context,
    noteImages: SnapshotStateList<NoteImageEntity>,
    editingImage: MutableState<NoteImageEntity?>
) {
    // Width and height become null if the bytes do not decode to a bitmap.
    val bitmap = BitmapFactory.decodeByteArray(edited, 0, edited.size)
    val stored = imageStore.save(edited)

    val updated = image.copy(
        encryptedFileName = stored.fileName,
        mimeType = stored.mimeType,
        width = bitmap?.width,
        height = bitmap?.height,
    )


    val database = LoitsioDatabase.getInstance(context)
    val noteImageDao = database.noteImageDao()
    noteImageDao.update(updated)
    // The old file is deleted only after the row update succeeds, so a failed update never leaves
    // the row pointing at a deleted file.
    imageStore.delete(image.encryptedFileName)

    val idx = noteImages.indexOfFirst { it.id == updated.id }
    // An image no longer in the list is not added back.
    if (idx >= 0) noteImages[idx] = updated
    editingImage.value = null
}
