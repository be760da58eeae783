package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewmodel.MainState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Read-only once the task is completed; a non-null taskInputError marks the field as an error and
 * is also shown as text beneath it.
 */
@Composable
internal fun LazyItemScope.TaskTitleField(state: MainState, titleText: MutableState<String>, isCompleted: Boolean) {
    OutlinedTextField(
        value = titleText.value,
        onValueChange = { titleText.value = it },
        modifier = Modifier.fillMaxWidth(),
        readOnly = isCompleted,
        label = { Text("Title") },
        isError = state.taskInputError != null,
        maxLines = 2
    )
    if (state.taskInputError != null) {
        Text(text = state.taskInputError, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

@Composable
internal fun LazyItemScope.AttachmentItems(
    taskImages: SnapshotStateList<TaskImageEntity>,
    imageStore: EncryptedTaskImageStore,
    context: Context,
    isCompleted: Boolean,
    scope: CoroutineScope,
    editingImage: MutableState<TaskImageEntity?>
) {
    Text("Attachments", color = Color.White, style = MaterialTheme.typography.titleMedium)
    taskImages.forEach { entity ->
        // Decrypted preview; null when the file can't be opened or decoded
        val bitmap = remember(entity.id) {
            runCatching { imageStore.open(entity.encryptedFileName) }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // If the image can't be opened or decoded, the row still shows its buttons, just
            // without a preview.
            bitmap?.let {
                Image(bitmap = it.asImageBitmap(), contentDescription = "Task attachment", modifier = Modifier.size(96.dp))
            }
            TextButton(onClick = {
                imageStore.saveToGallery(entity.encryptedFileName, entity.mimeType, "loitsio_" + entity.id + ".png")
                Toast.makeText(context, "Image saved to gallery", Toast.LENGTH_SHORT).show()
            }) {
                Text("Save")
            }
            // Completed tasks offer only Save; note editing and sharing are available only while
            // the task is open.
            if (!isCompleted) {
                TextButton(onClick = { editingImage.value = entity }) {
                    Text("Notes")
                }
                IconButton(onClick = {
                    scope.launch { performAttachmentAction(context, entity, imageStore, taskImages) }
                }) {
                    Icon(Icons.Default.Share, contentDescription = "Share")
                }
            }
        }
    }
}

/**
 * Does nothing when openForSharing returns null.
 */
private fun performAttachmentAction(context: Context, entity: TaskImageEntity, imageStore: EncryptedTaskImageStore, taskImages: SnapshotStateList<TaskImageEntity>) {
    imageStore.openForSharing(entity.encryptedFileName)?.let {
        // The read grant lets the receiving app open the stream Uri without needing its own
        // storage permission.
        val shareIntent = Intent(Intent.ACTION_SEND).apply { type = entity.mimeType; putExtra(Intent.EXTRA_STREAM, it); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        Toast.makeText(context, "Image copied", Toast.LENGTH_SHORT).show()
        // NEW_TASK is required because context may not be an Activity, and starting an activity
        // from a non-Activity context without it throws.
        context.startActivity(Intent.createChooser(shareIntent, "Select destination clipboard or app").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        taskImages.removeAll { it.id == entity.id }
        imageStore.delete(entity.encryptedFileName)
    }
}
