/*
 * Keeps passwords in the Windows credential store through JNA calls into advapi32. They are stored
 * as generic credentials whose target name and user name are both the account; the service
 * argument is never read. getPassword reads with CredRead, copies the blob, decodes it as UTF-8
 * and frees the native buffer in finally. setPassword writes through buildCredential, or deletes
 * the entry when the password is empty. Errors thrown on writes and deletes are swallowed, and
 * read failures end in null.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.ok
import org.tinylog.kotlin.Logger

internal class WindowsCredentialKeychain : PasswordStore {
  override fun isAvailable(): Boolean = PlatformInfo.instance.isWindows

  override fun getPassword(service: String, account: String): String? {
    val pcredential = PCREDENTIAL()
    try {
      // type 1: generic credential
      if (CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pcredential)) {
        val credential = CREDENTIAL(pcredential.credential!!)
        // A null blob pointer yields an empty string rather than null.
        val blob = credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize) ?: ByteArray(0)
        return String(blob, Charsets.UTF_8)
      }
      else {
        // The failure is only logged, and the method falls through to return null.
        Logger.a("${strings[3]}${account}${strings[0]}${ok.a()}")
      }
    }
    catch (ex: Throwable) {
      Logger.d(ex)
    }
    finally {
      // This is set only when CredRead succeeded, and the buffer it returned must be handed back
      // with CredFree.
      pcredential.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
    }
    return null
  }

  override fun setPassword(service: String, account: String, password: String) {
    // An empty password removes the credential instead of storing an empty blob.
    if (password.isEmpty()) {
      try {
        CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
      }
      catch (ignore: Throwable) {
      }
      return
    }
    val bytePassword = password.toByteArray(Charsets.UTF_8)
    val cred = buildCredential(account, account, bytePassword)
    try {
      CredAdvapi32.INSTANCE.CredWrite(cred, 0)
    }
    catch (ignore: Throwable) {
    }
  }

  private fun buildCredential(key: String, username: String, credentialBlob: ByteArray): CREDENTIAL {
    val credential = CREDENTIAL()
    credential.Flags = 0
    // generic credential
    credential.Type = 1
    credential.TargetName = WString(key)
    // The size is in bytes, not chars: "é" encodes to 2 UTF-8 bytes, so the size is 2.
    credential.CredentialBlobSize = credentialBlob.size
    credential.CredentialBlob = credentialBlob.byteArrayPointer()
    // persisted for the local machine
    credential.Persist = 2
    credential.UserName = WString(username)
    return credential
  }

  companion object {
    // Strings are kept scrambled and unpacked once when the class is loaded.
    private val strings = arrayOfNulls<String>(8).also {
      // The second blob fills from the index the first returned; with key 86, index 0 XORs by 86
      // xor 78 = 24.
      val next = unpack(it, 0, "", 2, 86)
      unpack(it, next, "", 44, 92)
    }

    // Each blob holds segments; the char after a segment gives the length of the next one.
    private fun unpack(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        target[index++] = descramble(key, toChars(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) {
          return index
        }
        length = blob[position].code
        position++
      }
    }

    private fun toChars(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xb).toChar()
      }
      return chars
    }

    private fun descramble(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 78
          1 -> 39
          2 -> 84
          3 -> 105
          4 -> 31
          5 -> 10
          else -> 11
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
