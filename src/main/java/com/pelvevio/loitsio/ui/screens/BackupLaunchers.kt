/*
 * Registers two document pickers and returns their launch calls as a remembered BackupLaunchers.
 * Export writes the view model's backup JSON as UTF-8 to the picked file. Import reads the picked
 * file as UTF-8 text and passes it to the view model. A null uri, as from a cancelled picker, is
 * ignored.
 */
package com.pelvevio.loitsio.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.pelvevio.loitsio.viewmodel.MainViewModel

/** Triggers for JSON backup export and import document pickers. */
data class BackupLaunchers(
    val requestExport: () -> Unit,
    val requestImport: () -> Unit
)

@Composable
fun rememberBackupLaunchers(viewModel: MainViewModel): BackupLaunchers {
    val context = LocalContext.current
    val exportBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            runCatching {
                // If the output stream cannot be opened, the safe call yields null and error()
                // throws, so the failure toast shows instead of the success toast.
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    stream.write(viewModel.buildBackupJson().toByteArray(Charsets.UTF_8))
                } ?: error("Could not open destination")
                Toast.makeText(context, "Backup saved.", Toast.LENGTH_SHORT).show()
            }.onFailure {
                Toast.makeText(context, "Export failed: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    val importBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching {
                // A stream that cannot be opened yields an empty string through orEmpty, which is
                // still passed to importBackupJson.
                val json = context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                viewModel.importBackupJson(json)
            }.onFailure {
                Toast.makeText(context, "Could not read file: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    /**
     * Keyed on both launchers, so the same instance is returned while they stay unchanged.
     */
    return remember(exportBackupLauncher, importBackupLauncher) {
        BackupLaunchers(
            requestExport = { exportBackupLauncher.launch("loitsio-backup.json") },
            requestImport = {
                importBackupLauncher.launch(arrayOf("application/json", "application/octet-stream", "*/*"))
            }
        )
    }
}
