/*
 * Keeps note images as AES-GCM encrypted files in the app's private task_images directory and
 * hands out decrypted copies on demand. Incoming bytes, whether from a content URI or from memory,
 * go through encrypt, which puts a fresh 12-byte nonce in front of the ciphertext.
 * importEncryptedBytes then writes the result under a random UUID name, and that name is the only
 * handle callers keep. open reverses this layout, and openForSharing and saveToGallery build on
 * open to expose the plaintext in the cache directory or the shared MediaStore. The key is derived
 * from DatabaseKeyManager's key on each call, so files written through encrypt can only be read
 * while that key stays the same.
 */
package com.pelvevio.loitsio.util.security

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.util.CameraCapture
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedTaskImageStore(
    private val context: Context,
) {
    data class StoredImage(
        val fileName: String,
        val mimeType: String,
    )

    /**
     * Created on first use, so mkdirs runs once per instance and the directory is assumed to exist
     * after that.
     */
    private val directory: File by lazy {
        File(context.filesDir, "task_images").also { directory ->
            directory.mkdirs()
        }
    }

    fun importUri(uri: Uri, resolver: ContentResolver = context.contentResolver): StoredImage? {
        val bytes = resolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: return null
        return save(bytes, resolver.getType(uri) ?: "image/*")
    }

    fun save(bytes: ByteArray, mimeType: String = "image/png"): StoredImage =
        importEncryptedBytes(encrypt(bytes), mimeType)

    /**
     * A camera photo stored for [noteId], as the row the caller inserts; null when the provider
     * gives no stream.
     */
    fun saveImageFromUri(resolver: ContentResolver, uri: Uri, noteId: String): NoteImageEntity? {
        val stored = importUri(uri, resolver) ?: return null
        // Only the bounds are decoded; a failure leaves the dimensions null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The URI is opened a second time because importUri already consumed the first stream.
        runCatching { resolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input, null, bounds) } }
        return NoteImageEntity(
            id = UUID.randomUUID().toString(),
            noteId = noteId,
            encryptedFileName = stored.fileName,
            mimeType = stored.mimeType,
            width = bounds.outWidth.takeIf { it > 0 },
            height = bounds.outHeight.takeIf { it > 0 },
            createdAt = System.currentTimeMillis(),
        )
    }

    /** The bytes in the layout [open] and [importEncryptedBytes] take. */
    fun encrypt(bytes: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also { value -> SecureRandom().nextBytes(value) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, nonce))
        }
        // The layout is the 12-byte nonce, then the ciphertext with the 128-bit tag that doFinal
        // appends, so a 1,000-byte image becomes 1,028 bytes.
        return nonce + cipher.doFinal(bytes)
    }

    fun open(fileName: String): ByteArray {
        FileInputStream(File(directory, fileName)).use { input ->
            // InputStream.readNBytes exists on Android only from API 33 (minSdk is 26).
            val nonce = ByteArray(NONCE_BYTES)
            // A file shorter than the nonce fails here with IllegalArgumentException, before any
            // decryption.
            require(input.read(nonce) == NONCE_BYTES) { "Invalid encrypted task image" }
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, nonce))
            }
            // doFinal checks the GCM tag, so a changed key or an altered file throws instead of
            // returning wrong bytes.
            return cipher.doFinal(input.readBytes())
        }
    }


    fun importEncryptedBytes(bytes: ByteArray, mimeType: String): StoredImage {
        // The name carries neither the MIME type nor the note, so callers must keep the name and
        // the type together, as StoredImage does.
        val fileName = "${UUID.randomUUID()}.bin"
        FileOutputStream(File(directory, fileName)).use { output -> output.write(bytes) }
        return StoredImage(fileName = fileName, mimeType = mimeType)
    }

    /**
     * Returns the raw nonce-prefixed ciphertext, which importEncryptedBytes accepts as it is, so
     * files can be moved without decrypting them; any IO error becomes null.
     */
    fun readEncrypted(fileName: String): ByteArray? =
        runCatching { File(directory, fileName).readBytes() }.getOrNull()

    /**
     * A decrypted copy under cache/shared, as a content URI another app may read once granted;
     * null when the file cannot be read or decrypted.
     */
    fun openForSharing(fileName: String): Uri? = runCatching {
        // The copy keeps the stored name, so sharing the same image again overwrites the earlier
        // copy.
        val copy = File(File(context.cacheDir, "shared").apply { mkdirs() }, fileName)
        copy.writeBytes(open(fileName))
        CameraCapture.uriFor(context, copy)
    }.getOrNull()

    fun delete(fileName: String) {
        // The result of delete is ignored, so a file that is already missing causes no error.
        File(directory, fileName).delete()
    }

    fun saveToGallery(fileName: String, mimeType: String, displayName: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Loitsio")
            // IS_PENDING keeps the entry hidden from other apps until the bytes are written and
            // the flag is cleared.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            resolver.openOutputStream(uri)?.use { output -> output.write(open(fileName)) }
            // values is cleared first so that the update changes only the pending flag and not the
            // name, path or type.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        } catch (exception: Exception) {
            // Any failure, including a failed decryption in open, removes the half-made entry so
            // no empty picture is left behind.
            resolver.delete(uri, null, null)
            null
        }
    }

    private fun key(): SecretKeySpec {
        // copyOf(32) truncates a longer database key and zero-pads a shorter one to 32 bytes, so
        // AES-256 is used.
        val keyBytes = DatabaseKeyManager.getDatabaseKey(context).copyOf(32)
        return SecretKeySpec(keyBytes, "AES")
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
    }
}
