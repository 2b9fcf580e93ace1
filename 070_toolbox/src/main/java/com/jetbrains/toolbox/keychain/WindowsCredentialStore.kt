/*
 * Keeps passwords as generic Windows credentials through CredAdvapi32. getPassword and setPassword
 * key entries by account alone and ignore the service argument. getPassword reads a credential and
 * always frees the native buffer, while setPassword writes a credential from buildCredential, or
 * deletes the entry when the password is empty. Log text comes from a string table that the
 * companion builds once.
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

class WindowsCredentialStore : CredentialStore {
  override fun isAvailable(): Boolean = PlatformInfo.isWindowsOs

  /**
   * Returns null when the read fails or throws, and an empty string when the credential has no
   * blob.
   */
  override fun getPassword(service: String, account: String): String? {
    val pcreds = PCREDENTIAL()
    return try {
      // 1 = generic credential type
      if (!CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pcreds)) {
        // The failed read is logged with the account placed between two table entries; the finally
        // block still runs after this return.
        Logger.a("${strings[5]}$account${strings[4]}${ok.a()}")
        return null
      }
      val credential = CREDENTIAL(pcreds.credential!!)
      // Blob bytes are decoded as UTF-8, matching the encoding used by setPassword.
      credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize)?.toString(Charsets.UTF_8) ?: ""
    } catch (t: Throwable) {
      Logger.c(t)
      null
    } finally {
      // Frees the native buffer on every path where CredRead has set it.
      pcreds.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    // An empty password removes the entry instead of storing an empty blob, and any failure from
    // the delete is swallowed.
    if (password.isEmpty()) {
      runCatching { CredAdvapi32.INSTANCE.CredDelete(account, 1, 0) }
      return
    }
    // TargetName and UserName both come from account, so getPassword finds this entry by the same
    // account.
    val cred = buildCredential(
      key = account,
      username = account,
      credentialBlob = password.toByteArray(Charsets.UTF_8),
    )
    // Both the write result and any exception are discarded, so a failed write stays silent.
    runCatching { CredAdvapi32.INSTANCE.CredWrite(cred, 0) }
  }

  private fun buildCredential(
    key: String,
    username: String,
    credentialBlob: ByteArray,
  ): CREDENTIAL {
    val cred = CREDENTIAL()
    cred.Flags = 0
    // generic credential type
    cred.Type = 1
    cred.TargetName = WString(key)
    cred.CredentialBlobSize = credentialBlob.size
    cred.CredentialBlob = credentialBlob.byteArrayPointer()
    // persisted for the local machine
    cred.Persist = 2
    cred.UserName = WString(username)
    return cred
  }

  companion object {
    /**
     * Built at class initialization; getPassword reads entries 4 and 5.
     */
    private val strings: Array<String> = decodeStrings()

    // Unpacks the obfuscated string table.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(8)
      var index = 0
      var packed = ""
      var packedLength = "".length
      var chunkLength = 7
      var offset = -1
      // The first chunk of each source has a fixed length, 7 and then 8. After that, each chunk
      // follows a character whose code gives its length.
      outer@ while (true) {
        var key = 17
        offset++
        var chunk = packed.substring(offset, offset + chunkLength)
        var secondPass = false
        while (true) {
          val decoded = decode(key, prepare(chunk))
          table[index++] = decoded
          offset += chunkLength
          if (offset < packedLength) {
            // The offset++ at the start of the next round skips this length character.
            chunkLength = packed[offset].code
            // In the first pass this restarts the outer loop, which resets key to 17.
            if (!secondPass) continue@outer
          } else {
            if (secondPass) {
              return table as Array<String>
            }
            // When the first source runs out, the loop switches to the second source, and offset
            // -1 lets the increment below start reading at index 0.
            packed = ""
            packedLength = "".length
            chunkLength = 8
            offset = -1
          }
          // Every chunk from the second source is decoded with key 115.
          key = 115
          offset++
          chunk = packed.substring(offset, offset + chunkLength)
          secondPass = true
        }
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only one-character chunks get this extra XOR with 0x24.
        chars[0] = (chars[0].code xor 0x24).toChar()
      }
      return chars
    }

    // Reverses the XOR obfuscation of a string constant.
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 83
          1 -> 80
          2 -> 106
          3 -> 19
          4 -> 123
          5 -> 38
          else -> 36
        }
        // Each character is XORed with key xor a mask cycling every seven positions.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
