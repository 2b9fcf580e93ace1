/*
 * Reads, writes and deletes generic Windows credentials through the CredAdvapi32 bindings, with
 * the account as the only key. lookupPassword copies the secret out of the buffer that CredRead
 * allocates and frees that buffer in finally; any failure returns null. storePassword deletes the
 * entry when the password is empty and otherwise writes one built by createCredential, ignoring
 * failures. Its log text comes from a string table that is decoded once when the companion loads.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.EnvironmentInfo
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.oi
import kotlin.text.Bd
import org.tinylog.kotlin.Logger

/**
 * Password store based on Windows Credential Store.
 *
 * The password is stored as a `CRED_TYPE_GENERIC` entry where `credential.UserName == account`,
 * `credential.TargetName == account`, `credential.Flags = 0`,
 * `credential.Persist = CRED_PERSIST_LOCAL_MACHINE`. The service name is not used, so only a single
 * password is stored for each account.
 */
class WindowsCredentialStore : KeychainBackend {
  /**
   * True only when EnvironmentInfo reports a Windows OS.
   */
  override val isAvailable: Boolean
    get() = EnvironmentInfo.instance.isWindowsOs

  override fun lookupPassword(serviceName: String, account: String): String? {
    val pcredential = PCREDENTIAL()
    try {
      // CredRead points pcredential at memory it allocates. A false result is logged together with
      // oi.a() and yields null.
      return if (CredAdvapi32.INSTANCE.CredRead(account, CRED_TYPE_GENERIC, 0, pcredential)) {
        // If CredRead succeeds but leaves the pointer null, the !! throws, the catch logs it and
        // the method returns null.
        val credential = CREDENTIAL(pcredential.credential!!)
        // getByteArray copies the bytes into the JVM heap, so the text outlives CredFree below; a
        // null blob gives an empty string rather than null.
        val passwordBytes = credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize) ?: byteArrayOf()
        String(passwordBytes, Bd.a)
      }
      else {
        Logger.a(strings[0] + account + strings[1] + oi.a())
        null
      }
    }
    catch (e: Throwable) {
      Logger.c(e)
    }
    finally {
      // Runs on every path, including the return inside try, and frees memory only when CredRead
      // handed some back.
      if (pcredential.credential != null) {
        CredAdvapi32.INSTANCE.CredFree(pcredential.credential)
      }
    }
    return null
  }

  override fun storePassword(serviceName: String, account: String, password: String) {
    // An empty password means removal, and runCatching discards any exception from CredDelete.
    if (password.isEmpty()) {
      // Remove the stored credential
      runCatching {
        CredAdvapi32.INSTANCE.CredDelete(account, CRED_TYPE_GENERIC, 0)
      }
      return
    }

    // Uses the same charset Bd.a as lookupPassword, so a stored password reads back unchanged.
    val passwordBytes = password.toByteArray(Bd.a)
    val credential = createCredential(account, account, passwordBytes)
    // Both the Boolean from CredWrite and any exception are discarded, so callers get no signal
    // that a write failed.
    runCatching {
      CredAdvapi32.INSTANCE.CredWrite(credential, 0)
    }
  }

  /**
   * key becomes TargetName, the value that CredRead matches, and username becomes UserName;
   * storePassword passes the account for both.
   */
  private fun createCredential(key: String, username: String, credentialBlob: ByteArray): CREDENTIAL =
    CREDENTIAL().apply {
      Flags = 0
      Type = CRED_TYPE_GENERIC

      TargetName = WString(key)
      // This is the encoded byte count, which differs from the String length whenever a char
      // encodes to more than one byte.
      CredentialBlobSize = credentialBlob.size
      CredentialBlob = credentialBlob.byteArrayPointer()
      Persist = CRED_PERSIST_LOCAL_MACHINE

      UserName = WString(username)
    }

  companion object {
    /**
     * Up to 8 slots; lookupPassword places entries 0 and 1 around the account in its failure
     * message.
     */
    private val strings: Array<String?> = decodeStrings()

    // The strings are kept encoded and decoded once when the class is loaded
    private fun decodeStrings(): Array<String?> {
      // Splits the source text into chunks. The first chunk has a preset length, and each later
      // chunk is preceded by a char whose code gives its length; the offset++ before each
      // substring skips that char.
      val result = arrayOfNulls<String>(8)
      var count = 0
      var source = ""
      var length = "".length
      var chunkLength = 26
      var offset = -1
      outer@ while (true) {
        var seed = 18
        offset++
        var chunk = source.substring(offset, offset + chunkLength)
        var stage = -1
        while (true) {
          val decoded = unmask(seed, prepare(chunk))
          // In stage 0 the inner loop keeps reading chunks and ends the outer loop once the second
          // source is used up.
          if (stage == 0) {
            result[count++] = decoded
            offset += chunkLength
            if (offset < length) {
              chunkLength = source[offset].code
            }
            else {
              break@outer
            }
          }
          else {
            result[count++] = decoded
            offset += chunkLength
            if (offset < length) {
              // For example, if the first chunk ends at offset 26 and source[26] has code 5,
              // chunkLength becomes 5, the outer loop moves offset to 27, and the next chunk is
              // substring(27, 32).
              chunkLength = source[offset].code
              continue@outer
            }
            // The first source is used up, so the walk restarts on the second source with a preset
            // first chunk of 7 chars, seed 117 and stage 0.
            source = ""
            length = "".length
            chunkLength = 7
            offset = -1
          }
          seed = 117
          offset++
          chunk = source.substring(offset, offset + chunkLength)
          stage = 0
        }
      }
      return result
    }

    private fun prepare(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x19).toChar()
      }
      return cs
    }

    /**
     * Uses the same per-index XOR as the suppliers; with seed 18, index 0 uses 18 xor 26 = 8.
     */
    private fun unmask(seed: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val mask = when (index % 7) {
          0 -> 26
          1 -> 58
          2 -> 93
          3 -> 14
          4 -> 45
          5 -> 124
          else -> 25
        }
        cs[index] = (cs[index].code xor (seed xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
