/*
 * Hashes strings and byte arrays with SHA-256 (strings come out as URL-safe Base64) and renders
 * bytes as space-separated uppercase hex pairs.
 */
package com.jetbrains.toolbox.util

import java.util.Base64

val SHA256 by CloningMessageDigest("SHA-256")

fun String.sha256base64() = Base64.getUrlEncoder().encodeToString(sha256(toByteArray()))

fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)

val SHA512 by CloningMessageDigest("SHA-512")

fun fingerprint(bytes: ByteArray) = bytes.joinToString(" ") {
  // Masking with 0xff keeps negative bytes in range, so -1 becomes FF, and padding turns 10 into
  // 0A.
  Integer.toHexString(0xff and it.toInt()).uppercase().padStart(2, '0')
}
