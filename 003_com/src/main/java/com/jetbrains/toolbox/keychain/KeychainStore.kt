/*
 * Wraps one platform credential backend behind a lock, so password reads and writes never overlap.
 * The backend is chosen once at construction. Windows and macOS get a fixed implementation. On
 * Linux, firstAvailable tries secret-store backends in order and falls back to an
 * EncryptedSettingsStore whose file is resolved under the logs directory. On any other OS,
 * construction throws. Writes log and swallow failures, and reads log them and yield an empty
 * string.
 */
package com.jetbrains.toolbox.keychain

import com.a.a.c.j.fR
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.NodeCodec
import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.ToolboxPaths
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

/** Credential store that picks a platform backend, with a file-based fallback on Linux. */
open class KeychainStore {
  /**
   * Serializes every backend call made through this store.
   */
  private val lock = ReentrantLock()

  private val backend: CredentialStore = when {
    PlatformInfo2.isWindows() -> CredentialStoreImpl()
    PlatformInfo2.isMac() -> MacosKeychainBackend()
    PlatformInfo2.isLinux() -> {
      val file = FileUtils.resolve(ToolboxPaths.instance.logsDir, strings[3])
      // When an environment variable equals a table entry, KWalletBackend is tried before
      // SecretServiceBackend. Otherwise only SecretServiceBackend is tried.
      if (System.getenv(strings[10]) == strings[2]) {
        firstAvailable(
          linuxSecrets = listOf(KWalletBackend(), SecretServiceBackend()),
          linuxPlain = EncryptedSettingsStore(file),
        )
      } else {
        firstAvailable(
          linuxSecrets = listOf(SecretServiceBackend()),
          linuxPlain = EncryptedSettingsStore(file),
        )
      }
    }
    else -> throw NotImplementedError(strings[12] + strings[5])
  }

  /** Persist a generic password entry. */
  open fun storePassword(key: String, password: String) {
    lock.withLock {
      // A failure is logged with the key and then dropped, so callers get no sign that nothing was
      // stored.
      runCatching { backend.writePassword(strings[14], key, password) }
        .onFailure { W7.i.d(it, "${strings[13]}$key${strings[15]}") }
    }
  }

  /** Persist a value serialized to text. */
  fun storeCredential(key: String, creds: fR) {
    // Serialization runs outside the lock; only the backend write in storePassword is locked.
    val payload = NodeCodec.instance.toText(creds)
    storePassword(key, payload)
  }

  /** Load a password entry. */
  open fun loadPassword(key: String): String = lock.withLock {
    runCatching {
      // A missing entry (null) and a failed read both come back as an empty string, so callers
      // cannot tell them apart.
      backend.readPassword(strings[9], key).orEmpty()
    }.onFailure {
      W7.i.b(it, "${strings[6]}$key${strings[7]}${it.message}")
    }.getOrDefault("")
  }

  private fun firstAvailable(
    linuxSecrets: List<CredentialStore>,
    linuxPlain: CredentialStore,
  ): CredentialStore {
    // modeCode is 0 once SecretServiceBackend's companion has built its strings, and constructing
    // the candidate list above already forces that. In that case every candidate is tried; a
    // non-zero value would stop the loop after the first one.
    val loop = SecretServiceBackend.modeCode()
    for (store in linuxSecrets) {
      // The return inside the inline lambda leaves firstAvailable directly. An exception from
      // isAvailable is logged, and the next candidate is tried.
      runCatching { if (store.isAvailable()) return store }
        .onFailure { t -> W7.i.c(t, strings[8]) }
      if (loop != 0) break
    }
    // Reached when no candidate reports itself available, or when the loop stopped early.
    W7.i.c(strings[16])
    return linuxPlain
  }

  companion object {
    private val strings: Array<String> = buildStrings()

    /** Decodes the string table from its encoded segments. */
    @JvmStatic
    private fun buildStrings(): Array<String> {
      val result = Array(17) { "" }
      var lastIndex = 0
      var source = ""
      var sourceLength = source.length
      var segmentLength = '\u0006'.code
      var segmentIndex = -1
      var xorKey = 53
      var lastPart = false
      while (true) {
        segmentIndex++
        val chunk = source.substring(segmentIndex, segmentIndex + segmentLength)
        // This uses the same segment walk as the other tables, here filling 17 slots with keys 53
        // and then 32.
        result[lastIndex++] = decode(xorKey, toChars(chunk))
        segmentIndex += segmentLength
        if (segmentIndex < sourceLength) {
          segmentLength = source[segmentIndex].code
          continue
        }
        if (lastPart) {
          return result
        }
        source = ""
        sourceLength = source.length
        segmentLength = '\u000c'.code
        segmentIndex = -1
        xorKey = 32
        lastPart = true
      }
    }

    @JvmStatic
    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // One-char chunks are first XORed with 0x6a.
        chars[0] = chars[0].code.xor(0x6a).toChar()
      }
      return chars
    }

    @JvmStatic
    private fun decode(xorKey: Int, chars: CharArray): String {
      var pos = 0
      while (pos < chars.size) {
        val char = chars[pos]
        val mask = when (pos % 7) {
          0 -> 'i'
          1 -> ']'
          2 -> 'T'
          3 -> 'f'
          4 -> '*'
          5 -> 'o'
          else -> 'j'
        }
        // The mask at position 0 is 'i' (105), so with key 53 the effective key there is 53 xor
        // 105 = 92.
        chars[pos] = char.code.xor(xorKey.xor(mask.code)).toChar()
        pos++
      }
      return String(chars).intern()
    }
  }
}
