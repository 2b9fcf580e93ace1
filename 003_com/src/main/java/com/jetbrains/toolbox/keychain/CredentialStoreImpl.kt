/*
 * Reads, writes and deletes passwords in the Windows credential manager through CredAdvapi32
 * native calls, keyed only by the account string; the service argument is accepted but never used.
 * getPassword reads into a PCREDENTIAL, copies the blob out as UTF-8 text and frees the native
 * record in finally. setPassword deletes on an empty password and otherwise writes a record built
 * by buildCredential. Log text comes from a string table decoded once in the companion object.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.ry
import org.tinylog.a.W7

internal class CredentialStoreImpl : CredentialStore {

  override fun isSupported(): Boolean {
    return PlatformInfo2.isWindows
  }

  override fun getPassword(service: String, account: String): String? {
    val pCredtial = PCREDENTIAL()
    try {
      // Reads with type 1, the same Type that buildCredential writes, so a read finds what
      // setPassword stored.
      if (CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pCredtial)) {
        val credential = CREDENTIAL(pCredtial.credential!!)
        // A null blob becomes an empty array, so a stored empty secret yields "" rather than null.
        val credentialBlobBytes = credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize)
          ?: ByteArray(0)
        return String(credentialBlobBytes, Charsets.UTF_8)
      }
      else {
        // On a failed read, logs the account together with ry.a(), then falls through to return
        // null.
        W7.i.a(strings[5] + account + strings[4] + ry.a())
      }
    }
    catch (e: Throwable) {
      // Any throwable is logged and swallowed, so callers only ever see null on failure.
      W7.i.c(e)
    }
    finally {
      // Runs on every path, including the successful return, so the bytes must be copied into a
      // Java array before the native record is freed.
      val credential = pCredtial.credential
      if (credential != null) {
        CredAdvapi32.INSTANCE.CredFree(credential)
      }
    }
    return null
  }

  override fun setPassword(service: String, account: String, password: String) {
    // An empty password means delete; errors are ignored, so deleting a missing entry is silent.
    if (password.isEmpty()) {
      try {
        CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
      }
      catch (e: Throwable) {
      }
    }
    else {
      // Kotlin's toByteArray defaults to UTF-8, matching the UTF-8 decoding in getPassword; the
      // account serves as both target and user name.
      val credential = buildCredential(account, account, password.toByteArray())
      try {
        CredAdvapi32.INSTANCE.CredWrite(credential, 0)
      }
      catch (e: Throwable) {
      }
    }
  }

  private fun buildCredential(target: String, userName: String, blob: ByteArray): CREDENTIAL {
    return CREDENTIAL().apply {
      Flags = 0
      Type = 1
      TargetName = WString(target)
      CredentialBlobSize = blob.size
      CredentialBlob = byteArrayPointer(blob)
      UserName = WString(userName)
      Persist = 2
    }
  }

  companion object {

    /**
     * Filled once, when the companion object is initialized.
     */
    private val strings = decodeStrings()

    // Unpacks the string table from two packed blobs; every chunk after the first is preceded by its length.
    private fun decodeStrings(): Array<String> {
      // Two passes fill the table: the first uses key 78 and a first chunk of 8 chars, the second
      // key 127 and a first chunk of 7.
      val result = arrayOfNulls<String>(8)
      var count = 0
      var blob = ""
      var chunkLength = 8
      var key = 78
      var index = -1
      while (true) {
        index++
        result[count++] = decode(key, unmask(blob.substring(index, index + chunkLength)))
        // Skips past the chunk; the char there holds the next chunk's length.
        index += chunkLength
        if (index < blob.length) {
          chunkLength = blob[index].code
        }
        else if (key == 78) {
          blob = ""
          chunkLength = 7
          key = 127
          index = -1
        }
        else {
          break
        }
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * Only single-char strings get the extra XOR with 0x25; longer ones pass through unchanged.
     */
    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x25).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles every seven positions, so position 7 reuses the mask of position 0.
        val mask = when (i % 7) {
          0 -> 29
          1 -> 4
          2 -> 6
          3 -> 34
          4 -> 96
          5 -> 36
          else -> 37
        }
        // XOR is its own inverse, so this one step both encodes and decodes.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
