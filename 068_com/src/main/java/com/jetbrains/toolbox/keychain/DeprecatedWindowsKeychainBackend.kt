/*
 * Reads and writes one password through the Windows credential API via JNA, looked up by the
 * account string alone; the service argument is accepted but never used. setPasswordDeprecated
 * encodes the password as UTF-8 and writes it through buildCred, or deletes the entry when the
 * password is empty. getPasswordDeprecated reads the same target back and decodes it as UTF-8. A
 * companion string table, built when the companion initializes, supplies the log message
 * fragments.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.interop.CREDENTIAL
import com.jetbrains.keychain.interop.CredAdvapi32
import com.jetbrains.keychain.interop.PCREDENTIAL
import com.jetbrains.keychain.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.tinylog.kotlin.Logger

@Deprecated("Used for token fix on win")
class DeprecatedWindowsKeychainBackend {
  companion object {
    // Decodes the class's obfuscated string table.
    private val strings: Array<String> = run {
      // Eight slots, one per table entry; requireNoNulls at the end throws if the loops fill
      // fewer, so this size must equal the number of encoded chunks.
      val decoded = arrayOfNulls<String>(8)
      var i = 0
      var s = ""
      var length = "".length
      var c = '\u0007'
      var offset = -1
      // Each chunk is preceded by a char whose code gives the chunk's length. The outer pass
      // decodes with key 17; when its source runs out it switches to a second source, which the
      // inner loop decodes with key 63 until that source ends.
      outer@ while (true) {
        var key = 17
        offset++
        var chunk = s.substring(offset, offset + c.code)
        var state = -1
        while (true) {
          val previousState = state
          val value = decodeString(key, toXorChars(chunk))
          when (state) {
            0 -> {
              decoded[i++] = value
              offset += c.code
              if (offset < length) {
                c = s[offset]
              } else {
                break@outer
              }
            }

            else -> {
              decoded[i++] = value
              offset += c.code
              if (offset < length) {
                c = s[offset]
                continue@outer
              }

              s = ""
              length = "".length
              c = '+'
              offset = -1
            }
          }

          key = 63
          offset++
          chunk = s.substring(offset, offset + c.code)
          state = 0
        }
      }

      decoded.requireNoNulls()
    }

    /**
     * Single-char chunks get an extra XOR with 86 before decodeString, while longer chunks pass
     * through unchanged; indexing cs[0] requires at least one char.
     */
    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 86).toChar()
      }

      return cs
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      var length = chars.size
      var buffer = chars
      var currentKey = key
      var position = 0

      while (true) {
        val remaining = length
        val bufferCopy = buffer
        val keyCopy = currentKey
        length = remaining
        if (remaining <= position) {
          return (String(buffer) as java.lang.String).intern()
        }

        val target = buffer
        val mask = currentKey
        val slot = position
        val ch = target[slot]
        // The salt repeats every 7 positions, so position 8 reuses the salt of position 1 (2), and
        // with key 17 that char is XORed with 17 xor 2 = 19.
        val salt: Int = when (position % 7) {
          0 -> 96
          1 -> 2
          2 -> 18
          3 -> 25
          4 -> 63
          5 -> 54
          else -> 86
        }

        // Decodes in place, overwriting the array that toXorChars returned; the finished string is
        // interned, so equal entries share one instance.
        target[slot] = (ch.code xor (mask xor salt)).toChar()
        position++
      }
    }
  }

  /**
   * Returns null when CredRead fails, logging the last Windows error, or when any throwable
   * escapes.
   */
  fun getPasswordDeprecated(service: String, account: String): String? {
    val credPointerReference = PCREDENTIAL()

    try {
      if (CredAdvapi32.INSTANCE.CredRead(account, 1, 0, credPointerReference)) {
        // If CredRead returns true but sets no pointer, this throws, the catch below handles it
        // and the method returns null.
        val credential = CREDENTIAL(credPointerReference.credential!!)
        // Reads exactly CredentialBlobSize bytes; a missing blob yields an empty string rather
        // than null.
        val byteArray = credential.CredentialBlob?.getByteArray(0L, credential.CredentialBlobSize) ?: ByteArray(0)
        return String(byteArray, Charsets.UTF_8)
      } else {
        val lastErrorMessage = Kernel32Util.getLastErrorMessage()
        Logger.debug(strings[3] + account + strings[5] + lastErrorMessage)
      }
    } catch (e: Throwable) {
      Logger.error(e)
    } finally {
      // Runs on every path, including exceptions, so a buffer that CredRead allocated is released;
      // nothing is freed when no pointer was set.
      credPointerReference.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
    }

    return null
  }

  fun setPasswordDeprecated(service: String, account: String, password: String) {
    // An empty password removes the entry instead of storing an empty blob, and any error from the
    // delete is discarded.
    if (password.isEmpty()) {
      try {
        CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
      } catch (e: Throwable) {
      }
    } else {
      // UTF-8 here must match the decoding in getPasswordDeprecated for the value to round-trip.
      val blob = password.toByteArray(Charsets.UTF_8)
      // The account is both the target name and the user name, which is why getPasswordDeprecated
      // can find the entry by account alone.
      val cred = this.buildCred(account, account, blob)
      try {
        CredAdvapi32.INSTANCE.CredWrite(cred, 0)
      } catch (e: Throwable) {
      }
    }
  }

  /**
   * The blob size is taken from the same array given to byteArrayPointer, so the size and the data
   * it points to agree; Type 1 matches the type passed to CredRead and CredDelete.
   */
  private fun buildCred(key: String, username: String, credentialBlob: ByteArray): CREDENTIAL {
    val cred = CREDENTIAL()
    cred.Flags = 0
    cred.Type = 1
    cred.TargetName = WString(key)
    cred.CredentialBlobSize = credentialBlob.size
    cred.CredentialBlob = byteArrayPointer(credentialBlob)
    cred.Persist = 2
    cred.UserName = WString(username)
    return cred
  }
}
