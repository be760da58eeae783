package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import java.util.UUID

/** Import a camera capture URI as an encrypted task image, store its DB entity and add it to the shown list. */
internal suspend fun importCapturedImage(
    imageStore: EncryptedTaskImageStore,
    captureUri: Uri,
    task: Task,
    context: Context,
    taskImages: SnapshotStateList<TaskImageEntity>
) {
    // A null import returns before any row or list entry is made, so no entity points at an
    // unstored file.
    val stored = imageStore.importUri(captureUri) ?: return
    // Read dimensions; failures leave them unset
    val bitmap = runCatching {
        context.contentResolver.openInputStream(captureUri)?.use(BitmapFactory::decodeStream)
    }.getOrNull()
    val entity = TaskImageEntity(
        id = UUID.randomUUID().toString(),
        taskId = task.id,
        encryptedFileName = stored.fileName,
        mimeType = stored.mimeType,
        width = bitmap?.width,
        height = bitmap?.height,
        createdAt = System.currentTimeMillis()
    )
    // The insert runs before the list update, so if it throws, the shown list never gains a row
    // missing from the database.
    LoitsioDatabase.getInstance(context).taskImageDao().insert(entity)
    taskImages.add(entity)
}
