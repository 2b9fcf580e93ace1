package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.JsonCodec
import com.jetbrains.toolbox.Settings
import com.jetbrains.toolbox.resolveFile
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * High level wrapper around secure storage for credentials and tokens.
 */
open class KeychainManager() {
  private val backend: PasswordStore

  init {
    backend = when {
      Settings.instance.isWindows -> {
        WindowsCredentialKeychain()
      }

      Settings.instance.isMac -> {
        MacosKeychainBackend()
      }

      Settings.instance.isLinux -> {
        val configDir = AppPaths.getConfigDir()
        val fallbackFile = configDir.resolveFile(strings[11])

        if (System.getenv(strings[8]) == strings[16])
          selectBackend(
            listOf(
              KWalletKeychain(),
              SecretServiceKeychain()
            ),
            FileKeychainBackend(fallbackFile)
          )
        else
          selectBackend(
            listOf(
              SecretServiceKeychain()
            ),
            FileKeychainBackend(fallbackFile)
          )
      }

      else -> {
        throw NotImplementedError(strings[7] + strings[6])
      }
    }
  }
  private val lock = ReentrantLock()

  /**
   * Returns the first available backend from [backends], or [fallback].
   *
   * @param backends ordered list of primary backends honoring `isAvailable`.
   * @param fallback final backend to use when none of the [backends] are usable.
   */
  private fun selectBackend(backends: List<PasswordStore>, fallback: PasswordStore): PasswordStore {
    val tag = SecretServiceKeychain.getAppLabel()
    for (backend in backends) {
      try {
        if (backend.isAvailable) return backend
      } catch (e: Throwable) {
        Logger.c(e, strings[9])
      }
      if (tag == null) {
        break
      }
    }
    Logger.b(strings[2])
    return fallback
  }

  /**
   * Stores a simple string secret for [key].
   *
   * @param key service identifier used in the underlying store.
   * @param secret secret payload persisted by the backend.
   */
  open fun setSecret(key: String, secret: String) {
    lock.withLock {
      try {
        backend.setPassword(strings[13], key, secret)
      } catch (e: Throwable) {
        Logger.error(e, strings[12] + key + strings[1])
      }
    }
  }

  /**
   * Persists a structured [secret] as a JSON string.
   *
   * @param key service identifier used in the underlying store.
   * @param secret JSON payload to serialize.
   */
  fun setSecret(key: String, secret: JsonObject) {
    setSecret(key, JsonCodec.instance.toJsonString(secret))
  }

  /**
   * Fetches the secret for [key], logging on failure.
   *
   * @param key service identifier used in the underlying store.
   */
  open fun getSecret(key: String): String? {
    return lock.withLock {
      try {
        backend.getPassword(strings[5], key)
      } catch (e: Throwable) {
        Logger.b(e, strings[14] + key + strings[10] + e.message)
        null
      }
    }
  }

  private companion object {
    private val strings: Array<String> = decodeStrings()

    // Builds the class's string table from its encoded form
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(17)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 3
      var offset = -1
      var key = 92
      var lastPart = false
      while (true) {
        offset++
        table[index++] = xorDecode(key, toKeyedChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (lastPart) {
          break
        }
        lastPart = true
        data = ""
        length = data.length
        chunkLength = 6
        offset = -1
        key = 124
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toKeyedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x48).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        val mask = when (position % 7) {
          0 -> 26
          1 -> 78
          2 -> 93
          3 -> 27
          4 -> 29
          5 -> 16
          else -> 72
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
