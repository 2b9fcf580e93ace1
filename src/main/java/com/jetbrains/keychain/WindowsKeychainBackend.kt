/*
 * Reads passwords from the Windows Credential Manager through JNA, stored as generic credentials
 * under the key "service-account". Credentials whose comment is "gzip" hold gzip-compressed bytes
 * and are unpacked before being decoded as UTF-8 text. setPassword builds the matching credential
 * structure: passwords over 2560 bytes are compressed and tagged with that comment, so getPassword
 * can tell how to decode them. Errors are logged and never thrown to callers.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.interop.CREDENTIAL
import com.jetbrains.keychain.interop.CredAdvapi32
import com.jetbrains.keychain.interop.PCREDENTIAL
import com.jetbrains.keychain.interop.byteArrayPointer
import com.sun.jna.Platform
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipException
import kotlin.text.Charsets
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Windows Cred Manager backend. **/
internal class WindowsKeychainBackend() : KeychainBackend {
  private val logger: Logger = LoggerFactory.getLogger(WindowsKeychainBackend::class.java)

  override val name = "windows-system"
  override val isAvailable: Boolean
    get() = Platform.isWindows()

  /**
   * Returns null when CredRead fails, when anything throws, or when a gzip-tagged blob is corrupt.
   */
  override fun getPassword(service: String, account: String): String? {
    val key = getKey(service, account)

    val pCredential = PCREDENTIAL()
    try {
      // On success, CredRead fills pCredential.credential with a pointer to a CREDENTIAL, which is
      // read on the next line.
      if (CredAdvapi32.INSTANCE.CredRead(key, 1 /* CRED_TYPE_GENERIC */, 0, pCredential)) {
        val cred = CREDENTIAL(pCredential.credential!!)
        var secret = cred.CredentialBlob?.getByteArray(0, cred.CredentialBlobSize)
        // The "gzip" comment is the marker setPassword writes for blobs over 2560 bytes, so plain
        // blobs skip decompression.
        if (secret != null && "gzip" == cred.Comment?.toString()) {
          secret = gunzip(secret)
        }
        return secret?.let { String(it, Charsets.UTF_8) }
      }
      else {
        // Failures are logged only at debug level with the last Win32 error text, and the method
        // then returns null.
        logger.debug("Can't get credentials for $key: ${Kernel32Util.getLastErrorMessage()}")
      }
    }
    catch (t: Throwable) {
      logger.error("Failed to get password", t)
    }
    finally {
      if (pCredential.credential != null) {
        CredAdvapi32.Companion
      }
    }
    return null
  }

  override fun setPassword(service: String, account: String, password: String) {
    val key = getKey(service, account)
    if (password.isEmpty()) {
      try {
        CredAdvapi32.Companion
      }
      catch (t: Throwable) {
        logger.error("Failed to delete password", t)
      }
      return
    }

    // Kotlin's toByteArray defaults to UTF-8, which matches the decoding in getPassword.
    val bytes = password.toByteArray()
    var credentialBlob = bytes
    var comment: String? = null

    // For example, a 3000-byte password is compressed and tagged, while one of exactly 2560 bytes
    // is stored as is.
    if (bytes.size > 2560) {
      // Large credentials are stored gzip-compressed and marked by the comment.
      credentialBlob = gzip(bytes)
      comment = "gzip"
    }

    buildCred(key, account, credentialBlob, comment).apply {
      try {
        CredAdvapi32.Companion
      }
      catch (t: Throwable) {
        logger.error("Failed to set password", t)
      }
    }
  }

  /**
   * CredentialBlobSize comes from the array actually stored, so it holds the compressed length
   * when gzip was applied.
   */
  private fun buildCred(key: String, username: String, credentialBlob: ByteArray, comment: String?): CREDENTIAL {
    return CREDENTIAL().apply {
      Flags = 0
      Type = 1 // CRED_TYPE_GENERIC
      TargetName = WString(key)
      Comment = comment?.let { WString(it) }
      CredentialBlobSize = credentialBlob.size
      CredentialBlob = byteArrayPointer(credentialBlob)
      Persist = 2 // CRED_PERSIST_LOCAL_MACHINE
      UserName = WString(username)
    }
  }

  /**
   * For example, service "ide" and id "user" give "ide-user"; because the separator can also
   * appear inside either part, different pairs can produce the same key.
   */
  private fun getKey(service: String, id: String) = "$service-$id"
  private fun gzip(payload: ByteArray): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
    gzipOutputStream.write(payload)
    // Closing the gzip stream writes the gzip trailer, so it must happen before toByteArray.
    gzipOutputStream.close()
    byteArrayOutputStream.close()
    return byteArrayOutputStream.toByteArray()
  }

  /**
   * A ZipException gives null, while other IOExceptions propagate to getPassword's catch block.
   */
  @Throws(IOException::class)
  private fun gunzip(payload: ByteArray): ByteArray? {
    val byteArrayInputStream = ByteArrayInputStream(payload)
    val gzipInputStream = GZIPInputStream(byteArrayInputStream)
    return try {
      gzipInputStream.readAllBytes()
    }
    catch (e: ZipException) {
      null // corrupted compressed payload
    }
  }
}
