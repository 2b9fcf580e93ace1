/*
 * Picks one password backend for the running OS at construction and runs every read and write
 * through it under a single lock. Windows and macOS get their own stores. On Linux, candidates are
 * tried in order: KWallet goes first only when an environment variable matches a table entry, and
 * a file store under the state directory is the fallback. Any other OS makes the constructor
 * throw. Backend failures are logged and swallowed, so a failed write is lost and a failed read
 * returns null.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import com.jetbrains.toolbox.EnvironmentInfo
import com.jetbrains.toolbox.FileUtils2
import com.jetbrains.toolbox.InstallPaths
import com.jetbrains.toolbox.JsonParser
import java.util.concurrent.locks.ReentrantLock
import kotlin.a9
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

open class SecretKeychain {
  private val backend: KeychainBackend
  /**
   * One lock per instance, so calls on this keychain never interleave on the backend.
   */
  private val lock = ReentrantLock()

  init {
    backend = when {
      EnvironmentInfo.instance.isWindowsOs -> {
        WindowsCredentialStore()
      }
      EnvironmentInfo.instance.isMacOs -> {
        MacosKeychainBackend()
      }
      EnvironmentInfo.instance.isLinuxOs -> {
        val stateDir = InstallPaths.stateDir
        val secretsFile = FileUtils2.resolveFile(stateDir, strings[1])
        // An unset variable gives null, so isKDE is false.
        val isKDE = System.getenv(strings[13]) == strings[9]
        // Both candidates are built eagerly; LibSecretBackend's init loads the native library even
        // when KWallet is chosen.
        val candidates = if (isKDE) listOf(KWalletBackend(), LibSecretBackend()) else listOf(LibSecretBackend())
        selectBackend(candidates, FileCredentialStore(secretsFile))
      }
      else -> throw a9(strings[8] + strings[10])
    }
  }

  // Returns the first available backend, or the fallback when none is usable
  private fun selectBackend(backends: List<KeychainBackend>, fallback: KeychainBackend): KeychainBackend {
    for (candidate in backends) {
      try {
        // A candidate whose check throws is logged and skipped, and the loop goes on to the next.
        if (candidate.isAvailable()) return candidate
      }
      catch (t: Throwable) {
        Logger.c(t, strings[5])
      }
    }
    Logger.b(strings[12])
    return fallback
  }

  open fun setPassword(key: String, secret: String) {
    lock.withLock {
      try {
        this.backend.storePassword(strings[2], key, secret)
      }
      catch (err: Throwable) {
        // The log line carries the key but not the secret; the exception does not reach the
        // caller.
        Logger.error(err, strings[3] + key + strings[16])
      }
    }
  }

  fun setSecret(key: String, secret: JsonObject) {
    // Goes through setPassword, so subclass overrides of it also apply to JSON secrets.
    setPassword(key, JsonParser.serialize(secret))
  }

  open fun getPassword(key: String): String? {
    return lock.withLock {
      try {
        // Returns null for a missing entry as well as, via the catch, for a failed read.
        this.backend.lookupPassword(strings[14], key)
      }
      catch (err: Throwable) {
        Logger.b(err, strings[15] + key + strings[0] + err.message)
        null
      }
    }
  }

  companion object {
    /**
     * Holds 17 entries, filled in order across both parts.
     */
    private val strings = decodeStrings()

    // Builds the string table; every entry after the first of a part is prefixed by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var entryLength = 24
      var key = 47
      // Starts at -1 because each pass steps past a length char first; the first entry has none.
      var position = -1
      var lastPart = false
      while (true) {
        position++
        table[count++] = decode(key, toChars(data.substring(position, position + entryLength)))
        position += entryLength
        if (position < data.length) {
          entryLength = data[position].code
        }
        else if (lastPart) {
          break
        }
        else {
          lastPart = true
          data = ""
          entryLength = 4
          key = 65
          position = -1
        }
      }
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-char entry gets an extra XOR with 0x25 before decode.
        chars[0] = (chars[0].code xor 0x25).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 61
          1 -> 26
          2 -> 26
          3 -> 4
          4 -> 120
          5 -> 55
          else -> 37
        }
        // The mask cycles every 7 chars; intern returns the shared canonical instance.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
