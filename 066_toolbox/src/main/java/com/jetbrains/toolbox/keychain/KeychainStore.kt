/*
 * Chooses one credential backend per instance from the operating system and wraps its reads and
 * writes in store and load methods that run under a single lock. On Linux, candidate backends are
 * probed in order and the first that reports itself available wins; otherwise a file-based store
 * in the data directory is used. Service names, file names and log texts come from a string table
 * built once in the companion object. Backend failures are logged and swallowed: store drops the
 * write and load returns null.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import com.jetbrains.toolbox.AppContext
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.JsonHelper
import com.jetbrains.toolbox.OsType
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.kotlin.Logger

open class KeychainStore {

  companion object {
    private val strings: Array<String> = decodeStrings()

    /** Decodes the class's encrypted string table. */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(17)
      var i = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 3
      var pos = -1
      var key = 9
      var lastBlock = false
      while (true) {
        // Each pass decodes the chunk that starts just after pos, then moves pos onto the next
        // chunk's length character, or past the end of the block.
        pos++
        table[i++] = decode(key, unmask(encoded.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          // Each following chunk is prefixed by its length
          chunkLength = encoded[pos].code
          continue
        }
        if (lastBlock) break
        // The second block has its own key and first chunk length
        encoded = ""
        length = encoded.length
        chunkLength = ','.code
        pos = -1
        key = 73
        lastBlock = true
      }
      return table as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only single-character chunks get this extra xor before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x32).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 81
          1 -> 119
          2 -> 98
          3 -> 51
          4 -> 25
          5 -> 10
          else -> 50
        }
        // Each character is xored with key xor a mask picked by its index modulo 7, so the mask
        // repeats every seven characters; for example, index 8 uses the mask for index 1, giving 9
        // xor 119 = 126 with the first block's key.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  private val backend: CredentialStore = when {
    OsType.isWindows() -> {
      WindowsKeychain()
    }
    OsType.isMac() -> {
      MacosKeychainBackend()
    }
    // Any system that is not Windows, macOS or Linux makes construction fail with
    // NotImplementedError.
    !OsType.isLinux() -> {
      throw NotImplementedError(strings[7] + strings[2])
    }
    else -> {
      val storeFile = FileUtils.resolve(AppContext.dataDirectory(), strings[1])
      // The wallet backend is only a candidate when the environment variable matches
      if (System.getenv(strings[4]) == strings[0]) {
        // Order matters: the wallet backend is tried before the secret service, and the file store
        // is used only when neither reports itself available.
        selectBackend(listOf(KWalletBackend(), SecretServiceBackend()), FileCredentialStore(storeFile))
      } else {
        selectBackend(listOf(SecretServiceBackend()), FileCredentialStore(storeFile))
      }
    }
  }

  /*
   * Serializes access to the backend.
   */
  private val lock = ReentrantLock()

  private fun selectBackend(
    candidates: List<CredentialStore>,
    fallback: CredentialStore,
  ): CredentialStore {
    // A candidate whose isAvailable throws is logged and treated like one that returned false, so
    // the loop moves on.
    for (candidate in candidates) {
      try {
        if (candidate.isAvailable()) return candidate
      } catch (t: Throwable) {
        Logger.c(t, strings[15])
      }
    }
    Logger.b(strings[11])
    return fallback
  }

  open fun store(account: String, secret: String) {
    lock.lock()
    try {
      backend.writePassword(strings[9], account, secret)
    } catch (t: Throwable) {
      // Write failures are only logged, so callers get no exception and cannot tell that the
      // secret was not saved.
      Logger.error(t, strings[14] + account + strings[12])
    } finally {
      lock.unlock()
    }
  }

  fun store(account: String, secret: JsonObject) {
    // The JSON overload serializes and then delegates, so it gets the same lock and error
    // handling.
    store(account, JsonHelper.serialize(secret))
  }

  open fun load(account: String): String? {
    // lock() comes before try, so the unlock in finally runs only once the lock is held.
    lock.lock()
    return try {
      backend.readPassword(strings[10], account)
    } catch (t: Throwable) {
      Logger.b(t, strings[16] + account + strings[6] + t.message)
      // Callers get null on a failed read, which is the same value readPassword can return for a
      // missing entry.
      null
    } finally {
      lock.unlock()
    }
  }
}
