package com.jetbrains.toolbox.keychain

import com.a.a.c.j.fR
import com.jetbrains.toolbox.AppDirs
import com.jetbrains.toolbox.CurrentPlatform
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.ProtoCodec
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W9

/**
 * Application connecting to a secrets keychain.
 */
open class PasswordKeychain {

  /**
   * The current keychain backend interface.
   */
  private val backend: KeychainBackend

  @Suppress("ConvertLocalVariableToProperty")
  private val lock = ReentrantLock()

  /**
   * @throws NotImplementedError on platforms other than Windows, macOS and Linux.
   */
  init {
    backend = if (CurrentPlatform.isWindows()) {
      NativeKeychainBackend()
    } else if (CurrentPlatform.isMac()) {
      MacosKeychainBackend()
    } else if (CurrentPlatform.isLinux()) {
      val settingsFile = FileUtils.resolveFile(AppDirs.cacheDir, strings[14])
      if (System.getenv(strings[7]) == strings[3]) {
        selectBackend(listOf(KWalletBackend(), SecretServiceBackend()), EncryptedSettingsStore(settingsFile))
      } else {
        selectBackend(listOf(SecretServiceBackend()), EncryptedSettingsStore(settingsFile))
      }
    } else {
      throw NotImplementedError(strings[6] + strings[5])
    }
  }

  /**
   * @param backends in the preferred order of selection.
   * @param defaultCandidate the backend used when none of [backends] is available.
   * @return the first available backend from the specified list, or [defaultCandidate].
   */
  private fun selectBackend(backends: List<KeychainBackend>, defaultCandidate: KeychainBackend): KeychainBackend {
    for (it in backends) {
      try {
        if (it.isAvailable()) {
          return it
        }
      } catch (e: Throwable) {
        W9.c(e, strings[1])
      }
    }

    W9.c(strings[9])
    return defaultCandidate
  }

  /**
   * Store the given [password] for the [username].
   */
  open fun storePassword(username: String, password: String) {
    lock.withLock {
      try {
        backend.writePassword(strings[10], username, password)
      } catch (e: Throwable) {
        W9.d(e, strings[4] + username + strings[12])
      }
    }
  }

  /**
   * Store the given [credentials] for the [accountId].
   */
  fun storeCredential(accountId: String, credentials: fR) {
    storePassword(accountId, ProtoCodec.serialize(credentials))
  }

  /**
   * Lookup a previously registered key for the account with [accountName].
   * It will return an empty string "" in case the registered key was not found or an error occurs when reading the
   * keychain.
   */
  open fun getPassword(accountName: String): String {
    return lock.withLock {
      try {
        return backend.readPassword(strings[0], accountName).orEmpty()
      } catch (e: Throwable) {
        W9.b(e, strings[13] + accountName + strings[15] + e.message)
        return ""
      }
    }
  }

  companion object {
    private val strings: Array<String> = ArrayList<String>(17).also {
      unpackStrings("", 7, 66, it)
      unpackStrings("", 24, 23, it)
    }.toTypedArray()

    /**
     * Splits [packed] into segments, each following one prefixed with its length, and decodes them with [key].
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var index = 0
      while (true) {
        out.add(decode(key, mask(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) {
          return
        }
        length = packed[index].toInt()
        index++
      }
    }

    private fun mask(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x32).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val shift = when (i % 7) {
          0 -> 35
          1 -> 2
          2 -> 123
          3 -> 116
          4 -> 110
          5 -> 80
          else -> 50
        }
        chars[i] = (chars[i].toInt() xor (key xor shift)).toChar()
      }
      return String(chars).intern()
    }
  }

}
