/*
 * Replaces an attachment's image with edited bytes. It stores them encrypted, points the database
 * row at the new file and deletes the old file. It then swaps the entry in the shown list and
 * clears the pending edit.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore

internal suspend fun saveEditedImage(
    edited: ByteArray,
    attachment: TaskImageEntity,
    context: Context,
    imageStore: EncryptedTaskImageStore,
    localImages: SnapshotStateList<TaskImageEntity>,
    pendingEditImage: MutableState<TaskImageEntity?>,
) {
    // Decoding is used only for the dimensions; if it returns null, width and height are stored as
    // null.
    val previewBitmap = BitmapFactory.decodeByteArray(edited, 0, edited.size)
    val storedImage = imageStore.save(edited)
    val updatedAttachment = attachment.copy(
        encryptedFileName = storedImage.fileName,
        mimeType = storedImage.mimeType,
        width = previewBitmap?.width,
        height = previewBitmap?.height
    )
    LoitsioDatabase.getInstance(context).taskImageDao().update(updatedAttachment)
    // The old file is deleted only after the row already refers to the new one.
    imageStore.delete(attachment.encryptedFileName)
    val listIndex = localImages.indexOfFirst { it.id == attachment.id }
    if (listIndex >= 0) localImages[listIndex] = updatedAttachment
    pendingEditImage.value = null
}
