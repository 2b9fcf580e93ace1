/*
 * Hashing helpers built on the cloning delegates. Each read of SHA256 or SHA512 yields a separate
 * digest, so calls do not share state.
 */
package com.jetbrains.toolbox.common.security

import com.jetbrains.toolbox.common.extensions.toHex
import java.security.MessageDigest
import okio.FileSystem
import okio.Path
import okio.buffer

val SHA256: MessageDigest by CloningMessageDigest("SHA-256")
val SHA512: MessageDigest by CloningMessageDigest("SHA-512")

fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)
/**
 * SHA512 is read once here, so the same instance both receives the file bytes and finishes the
 * hash.
 */
fun FileSystem.sha512(file: Path): ByteArray = SHA512.computeDigest(this, file)

fun MessageDigest.computeDigest(fileSystem: FileSystem, file: Path): ByteArray {
    // The buffer is 1 shl 20, which is 1,048,576 bytes (1 MiB) per read.
    val buffer = ByteArray(1 shl 20)
    fileSystem.source(file).buffer().use { input ->
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at the end of the stream, which ends the loop.
            if (read <= 0) break
            update(buffer, 0, read)
        }
    }
    return digest()
}

/**
 * Formats the given [bytes] as hex string with space as delimiter.
 */
fun fingerprint(bytes: ByteArray): String {
    return bytes.toHex(separator = " ", uppercase = true)
}
