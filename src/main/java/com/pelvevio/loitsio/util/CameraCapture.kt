package com.pelvevio.loitsio.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/** Where the camera app writes a photo before the app imports it. */
object CameraCapture {
    /** A new file under cache/camera, handed out through the app's FileProvider (R.xml.file_paths). */
    fun createOutputUri(context: Context): Uri =
        uriFor(context, File(File(context.cacheDir, "camera").apply { mkdirs() }, "${UUID.randomUUID()}.jpg"))

    /** A content URI for a file under cache or files, which other apps may open once granted. */
    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
