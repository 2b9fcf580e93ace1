/*
 * Chooses one keychain backend per instance from the operating system and exposes store and load
 * operations on it under a lock. Windows and macOS use their platform store directly. On Linux,
 * selectBackend tries the candidates in order, and KWallet is placed first only when an
 * environment variable equals a table value. A file store under the bin directory is used when no
 * candidate is available. Backend failures are logged and swallowed: a store does nothing and a
 * load yields null.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.JsonParser
import com.jetbrains.toolbox.SystemInfo
import org.tinylog.kotlin.Logger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class KeychainStore {
  /**
   * Evaluated during construction, so on an unsupported OS the constructor throws
   * NotImplementedError.
   */
  private val backend: KeychainBackend = when {
    SystemInfo.isWindows() -> WindowsCredentialStore()
    SystemInfo.isMac() -> MacosKeychainBackend()
    SystemInfo.isLinux() -> {
      val secretFile = FileUtils.resolveChild(AppPaths.getBinDir(), messages[0])
      if (System.getenv(messages[9]) == messages[14]) {
        // The first candidate whose isAvailable returns true wins, so in this branch KWallet is
        // preferred over Secret Service.
        selectBackend(listOf(KWalletKeychainBackend(), SecretServiceKeychainBackend()), KeychainFileStore(secretFile))
      } else {
        selectBackend(listOf(SecretServiceKeychainBackend()), KeychainFileStore(secretFile))
      }
    }
    else -> throw NotImplementedError(messages[1] + messages[7])
  }

  private fun selectBackend(backends: List<KeychainBackend>, fallback: KeychainBackend): KeychainBackend {
    // A candidate that throws from isAvailable is logged and skipped, just like one that returns
    // false. The fallback is returned without being checked.
    for (backend in backends) {
      try {
        if (backend.isAvailable()) {
          return backend
        }
      } catch (e: Throwable) {
        Logger.c(e, messages[5])
      }
    }
    Logger.b(messages[8])
    return fallback
  }

  /**
   * Declared after backend, so it is still unset while backend is being chosen; selectBackend must
   * not use it.
   */
  private val lock = ReentrantLock()

  open fun storePassword(key: String, secret: String) {
    // withLock serializes backend calls across threads and releases the lock even if the body
    // throws.
    lock.withLock {
      try {
        backend.storePassword(messages[4], key, secret)
      } catch (e: Throwable) {
        Logger.error(e, "${messages[3]}$key${messages[6]}")
      }
    }
  }

  fun storeSecret(key: String, secret: JsonObject) {
    // Serializes the JSON to a string and goes through the overridable storePassword, so it shares
    // that method's locking and error handling.
    storePassword(key, JsonParser.toJsonString(secret))
  }

  open fun loadPassword(key: String): String? {
    return lock.withLock {
      try {
        backend.loadPassword(messages[11], key)
      }
      catch (e: Throwable) {
        Logger.b(e, "${messages[2]}$key${messages[16]}${e.message}")
        // Callers cannot tell a failed read from an entry that does not exist.
        null
      }
    }
  }

  companion object {
    private val messages: Array<String> = decodeMessages()

    private fun decodeMessages(): Array<String> {
      val result = arrayOfNulls<String>(17)
      val count = unpack("", 14, 108, result, 0)
      unpack("", 6, 114, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    // Splits a packed string into length-prefixed chunks and decodes each one into target, starting at start.
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = -1
      // With firstLength 14, the first chunk is packed[0, 14); the character at 14 holds the next
      // length and that chunk begins at 15. The returned index lets the second call continue from
      // there.
      while (true) {
        position++
        target[index++] = decode(key, chunkChars(packed.substring(position, position + length)))
        position += length
        if (position >= packed.length) return index
        length = packed[position].code
      }
    }

    private fun chunkChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // One-character chunks get an extra XOR before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 29
          1 -> 26
          2 -> 120
          3 -> 87
          4 -> 18
          5 -> 27
          else -> 14
        }
        // The per-position mask cycles every seven characters and is combined with the call's key.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
