/*
 * Writes bytes to the uri that CameraCapture creates and imports them with
 * EncryptedTaskImageStore. The test then checks that the file under task_images does not hold the
 * photo's first 64 bytes, that a second store instance opens it to the same bytes, and that the
 * sharing uri reads back the plain bytes.
 */
package com.pelvevio.loitsio.util.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvevio.loitsio.util.CameraCapture
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedTaskImageStoreTest {
    @Test
    fun cameraPhotoIsStoredEncryptedReadsBackEqualAndSharesDecrypted() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // The pattern repeats every 251 bytes, so the 64-byte prefix being searched for is not
        // uniform.
        val photo = ByteArray(3000) { (it % 251).toByte() }
        val captureUri = CameraCapture.createOutputUri(context)
        context.contentResolver.openOutputStream(captureUri)!!.use { it.write(photo) }

        val image = EncryptedTaskImageStore(context).saveImageFromUri(context.contentResolver, captureUri, "n1")!!

        val onDisk = File(context.filesDir, "task_images/${image.encryptedFileName}").readBytes()
        // ISO_8859_1 maps each byte to one char, so contains() works as a search for a sequence of
        // raw bytes.
        assertFalse(String(onDisk, Charsets.ISO_8859_1).contains(String(photo.copyOf(64), Charsets.ISO_8859_1)))
        // A new store, as on a later launch, derives the same key.
        val store = EncryptedTaskImageStore(context)
        assertArrayEquals(photo, store.open(image.encryptedFileName))
        val shared = store.openForSharing(image.encryptedFileName)!!
        assertArrayEquals(photo, context.contentResolver.openInputStream(shared)!!.use { it.readBytes() })
    }
}
