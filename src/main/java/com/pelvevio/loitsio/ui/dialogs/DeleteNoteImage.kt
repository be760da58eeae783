/*
 * Deletes a note image from the database, the encrypted image store and the observed Compose list,
 * in that order.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore

internal suspend fun deleteNoteImage(
    context: Context,
    image: NoteImageEntity,
    imageStore: EncryptedTaskImageStore,
    noteImages: SnapshotStateList<NoteImageEntity>
) {
    val database = LoitsioDatabase.getInstance(context)

    val noteImageDao = database.noteImageDao()


    // The row goes first, so if this call throws, the file and the list entry are left untouched.
    noteImageDao.delete(image)
    imageStore.delete(image.encryptedFileName)
    noteImages.remove(image)
}
