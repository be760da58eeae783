/*
 * Removes an image attachment from three places in order: its database row, its encrypted file,
 * and the on-screen list.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore

internal suspend fun deleteAttachment(
    context: Context,
    attachment: TaskImageEntity,
    imageStore: EncryptedTaskImageStore,
    localImages: SnapshotStateList<TaskImageEntity>,
) {
    // The row goes first, so if this call throws, the file and the list are left untouched.
    LoitsioDatabase.getInstance(context).taskImageDao().delete(attachment)
    imageStore.delete(attachment.encryptedFileName)
    localImages.remove(attachment)
}
