/*
 * Hashing helpers over delegated SHA digests: each read of SHA256 or SHA512 yields an independent
 * digest, so sha256 and the stream and Base64 helpers never share state.
 */
package com.jetbrains.toolbox.platform.security

import java.io.InputStream
import java.security.MessageDigest
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets
import kotlin.text.HexFormat
import kotlin.text.toHexString

val SHA256: MessageDigest by CloningMessageDigest("SHA-256")
val SHA512: MessageDigest by CloningMessageDigest("SHA-512")

fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)
fun MessageDigest.computeDigest(inputStream: InputStream): ByteArray {
  val buffer = ByteArray(1024 * 1024)
  inputStream.use {
    while (true) {
      val bytesRead = it.read(buffer)
      // read returns -1 at end of stream, and a 0 is treated as the end too.
      if (bytesRead <= 0) break
      this.update(buffer, 0, bytesRead)
    }
  }
  return this.digest()
}


@OptIn(ExperimentalEncodingApi::class)
fun String.sha256base64(): String {
  val data = this.toByteArray(Charsets.UTF_8)
  return Base64.UrlSafe.encode(sha256(data))
}

@OptIn(ExperimentalStdlibApi::class)
fun fingerprint(bytes: ByteArray) = bytes.toHexString(HexFormat {
  upperCase = true
  // Example: the bytes 0x0a and 0xff format as "0A FF".
  this.bytes.byteSeparator = " "
})
