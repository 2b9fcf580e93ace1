/*
 * Reads and writes passwords in the Windows Credential Manager through JNA bindings to the
 * advapi32 credential calls, using the key argument as the credential name. getPassword reads a
 * generic credential and turns its blob into UTF-8 text, or returns null if the read fails or
 * throws. setPassword deletes the credential when the password is empty and otherwise writes one
 * persisted for the local machine. Message text used on a failed read is decoded once into a
 * companion array.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.ry
import org.tinylog.a.W7

class WindowsKeychain : Keychain {
  override val isAvailable: Boolean
    get() = PlatformInfo.isWindows

  override fun getPassword(target: String, key: String): String? {
    val credRef = PCREDENTIAL()
    return try {
      // With type 1 (generic) and flags 0, a successful CredRead fills credRef with a buffer owned
      // by the system.
      if (CredAdvapi32.INSTANCE.CredRead(key, CRED_TYPE_GENERIC, 0, credRef)) {
        val cred = CREDENTIAL(credRef.credential!!)
        (cred.CredentialBlob?.getByteArray(0, cred.CredentialBlobSize) ?: ByteArray(0)).toString(Charsets.UTF_8)
      } else {
        W7.i.a(strings[6] + key + strings[0] + ry.a())
        null
      }
    } catch (t: Throwable) {
      // Any throwable, including one from the native binding, ends in null instead of propagating.
      W7.i.c(t)
      null
    } finally {
      // Runs on every path, so the buffer from CredRead is released even if decoding throws. It is
      // freed only when a credential was set.
      credRef.credential?.let { cred -> CredAdvapi32.INSTANCE.CredFree(cred) }
    }
  }

  override fun setPassword(target: String, key: String, password: String) {
    // An empty password means removal. Delete errors are swallowed, so removing an absent
    // credential is silent.
    if (password.isEmpty()) {
      try {
        CredAdvapi32.INSTANCE.CredDelete(key, CRED_TYPE_GENERIC, 0)
      } catch (ignored: Throwable) {
      }
    } else {
      // The stored size is the UTF-8 byte count; for example, "é" gives 2.
      val credential = buildCredential(key, key, password.toByteArray(Charsets.UTF_8))
      try {
        // CredWrite's result and any throwable are dropped, so callers get no signal of failure.
        CredAdvapi32.INSTANCE.CredWrite(credential, 0)
      } catch (ignored: Throwable) {
      }
    }
  }

  /**
   * Both target name and user name receive the key. Persist value 2 matches
   * CRED_PERSIST_LOCAL_MACHINE in the Windows API.
   */
  private fun buildCredential(targetName: String, userName: String, secret: ByteArray) = CREDENTIAL().apply {
    Flags = 0
    Type = CRED_TYPE_GENERIC
    TargetName = WString(targetName)
    CredentialBlobSize = secret.size
    CredentialBlob = secret.byteArrayPointer()
    Persist = CRED_PERSIST_LOCAL_MACHINE
    UserName = WString(userName)
  }

  companion object {
    private const val CRED_TYPE_GENERIC = 1
    private const val CRED_PERSIST_LOCAL_MACHINE = 2

    /**
     * Filled once at companion initialization; getPassword uses entries 0 and 6.
     */
    private val strings: Array<String> = decodeStrings()

    // Splits the packed literals into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(8)
      var count = 0
      var packed = ""
      var length = "".length
      var chunkLength = 2
      var offset = -1
      outer@ while (true) {
        // Chunks from the first packed string use seed 90.
        var seed = 90
        offset++
        var chunk = packed.substring(offset, offset + chunkLength)
        var secondPart = false
        while (true) {
          // Each decoded chunk goes into the next slot, counted by count.
          result[count++] = decodeString(seed, prepareChars(chunk))
          offset += chunkLength
          if (secondPart) {
            if (offset >= length) {
              return result as Array<String>
            }
            // The character after a chunk gives the next chunk's length by its code; for example,
            // code 5 means the next five characters form one chunk.
            chunkLength = packed[offset].toInt()
          } else {
            if (offset < length) {
              chunkLength = packed[offset].toInt()
              continue@outer
            }
            // When the first packed string runs out, decoding moves to the second one. Offset is
            // reset to -1 so the increment below lands on 0, and the first chunk there is 0x1a =
            // 26 characters.
            packed = ""
            length = "".length
            chunkLength = 0x1a
            offset = -1
          }
          // Chunks from the second packed string use seed 6.
          seed = 6
          offset++
          chunk = packed.substring(offset, offset + chunkLength)
          secondPart = true
        }
      }
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x66).toChar()
      }
      return chars
    }

    // Reverses the position-dependent XOR applied to an obfuscated literal.
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 76
          1 -> 55
          2 -> 5
          3 -> 80
          4 -> 41
          5 -> 71
          else -> 102
        }
        // For example, index 3 has mask 80, so the key is 90 xor 80 = 10 in the first phase and 6
        // xor 80 = 86 in the second.
        chars[index] = (chars[index].toInt() xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
