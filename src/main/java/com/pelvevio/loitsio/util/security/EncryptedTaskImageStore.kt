package com.pelvevio.loitsio.util.security

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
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

    private val directory: File by lazy {
        File(context.filesDir, "task_images").also { directory ->
            directory.mkdirs()
        }
    }

    fun importUri(uri: Uri): StoredImage? {
        // Null when the provider gives no stream.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: return null
        val fileName = "${UUID.randomUUID()}.bin"
        // Fresh random nonce per file; GCM must never reuse a nonce under one key.
        val nonce = ByteArray(NONCE_BYTES).also { bytes -> SecureRandom().nextBytes(bytes) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, nonce))
        }
        // Layout is the 12-byte nonce, then ciphertext with the 16-byte GCM tag appended, so a
        // 1000-byte image becomes 1028 bytes.
        FileOutputStream(File(directory, fileName)).use { output ->
            output.write(nonce)
            output.write(cipher.doFinal(bytes))
        }
        return StoredImage(
            fileName = fileName,
            mimeType = context.contentResolver.getType(uri) ?: "image/*",
        )
    }

    fun save(bytes: ByteArray, mimeType: String = "image/png"): StoredImage {
        val fileName = "${UUID.randomUUID()}.bin"
        val nonce = ByteArray(NONCE_BYTES).also { value -> SecureRandom().nextBytes(value) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, nonce))
        }
        FileOutputStream(File(directory, fileName)).use { output ->
            output.write(nonce)
            output.write(cipher.doFinal(bytes))
        }
        return StoredImage(fileName = fileName, mimeType = mimeType)
    }

    fun open(fileName: String): ByteArray {
        FileInputStream(File(directory, fileName)).use { input ->
            val nonce = input.readNBytes(NONCE_BYTES)
            require(nonce.size == NONCE_BYTES) { "Invalid encrypted task image" }
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, nonce))
            }
            // Throws if the file was altered or the key differs, because the tag check fails.
            return cipher.doFinal(input.readBytes())
        }
    }


    /**
     * Written unchanged, so the bytes must already be in the nonce-plus-ciphertext layout open
     * reads.
     */
    fun importEncryptedBytes(bytes: ByteArray, mimeType: String): StoredImage {
        val fileName = "${UUID.randomUUID()}.bin"
        FileOutputStream(File(directory, fileName)).use { output -> output.write(bytes) }
        return StoredImage(fileName = fileName, mimeType = mimeType)
    }

    /**
     * Raw file with nonce included, or null if unreadable.
     */
    fun readEncrypted(fileName: String): ByteArray? =
        runCatching { File(directory, fileName).readBytes() }.getOrNull()

    fun delete(fileName: String) {
        File(directory, fileName).delete()
    }

    fun saveToGallery(fileName: String, mimeType: String, displayName: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Loitsio")
            // Hides the entry from other apps until the bytes are written and the flag is cleared.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            resolver.openOutputStream(uri)?.use { output -> output.write(open(fileName)) }
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        } catch (exception: Exception) {
            // Removes the half-written entry.
            resolver.delete(uri, null, null)
            null
        }
    }

    private fun key(): SecretKeySpec {
        // Key bytes are cut or zero-padded to exactly 32, giving AES-256.
        val keyBytes = DatabaseKeyManager.getDatabaseKey(context).copyOf(32)
        return SecretKeySpec(keyBytes, "AES")
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
    }
}
