/*
 * Wraps a KeychainBackend behind the Keychain interface and serializes every backend read and
 * write made through this instance on one ReentrantLock. Writes log backend errors and otherwise
 * ignore them; reads log them at info level and return null instead. Each fetch calls
 * WindowsKeychainFixer.getHandlers before taking the lock. After releasing it, the fetch passes a
 * three-slot null array to setHandlers when ApplicationHandler.getCurrent() returns null.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Keychain
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.kotlin.Logger

class KeychainImpl(private val keyring: KeychainBackend) : Keychain {
  companion object {
    // Decodes the class's obfuscated string table.
    private val strings: Array<String> = run {
      // Ten slots, filled by a pass keyed 82 and then one keyed 103; requireNoNulls throws if any
      // slot stays unset.
      val decoded = arrayOfNulls<String>(10)
      var i = 0
      var s = ""
      var length = "".length
      var c = '\u000c'
      var offset = -1
      outer@ while (true) {
        var key = 82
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
              c = '\u0014'
              offset = -1
            }
          }

          key = 103
          offset++
          chunk = s.substring(offset, offset + c.code)
          state = 0
        }
      }

      decoded.requireNoNulls()
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        // Single-char chunks get an extra XOR with 36.
        cs[0] = (cs[0].code xor 36).toChar()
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
        // For example, at position 3 the salt is 98, so with key 82 the char is XORed with 82 xor
        // 98 = 48.
        val salt: Int = when (position % 7) {
          0 -> 111
          1 -> 115
          2 -> 57
          3 -> 98
          4 -> 93
          5 -> 29
          else -> 36
        }

        target[slot] = (ch.code xor (mask xor salt)).toChar()
        position++
      }
    }
  }

  /**
   * Holds the backend's name, read once at construction.
   */
  override val backend: String = this.keyring.name
  /**
   * Shared by writeToKeychain and fetchFromKeychain and held only around the backend call.
   */
  private val myLock = ReentrantLock()

  /**
   * A failing setPassword is logged with the key and otherwise swallowed, so callers cannot tell
   * that a write failed.
   */
  override fun writeToKeychain(key: String, secret: String, service: String) {
    val lock = this.myLock
    lock.lock()

    try {
      try {
        this.keyring.setPassword(service, key, secret)
      } catch (e: Throwable) {
        Logger.error(e, strings[8] + key + strings[0])
      }
    } finally {
      lock.unlock()
    }

  }

  /**
   * Returns the backend's password, or null when the backend has none or getPassword throws.
   */
  override fun fetchFromKeychain(key: String, service: String): String? {
    // Runs before the lock is taken, outside the serialized section.
    WindowsKeychainFixer.getHandlers()
    val lock = this.myLock
    var result: String? = null
    lock.lock()

    try {
      var password: String?
      try {
        password = this.keyring.getPassword(service, key)
      } catch (e: Throwable) {
        val message = e.message
        Logger.info(e, strings[2] + key + strings[3] + message)
        password = null
      }

      result = password
    } finally {
      lock.unlock()
    }

    // Checked after unlocking, and its outcome never changes the returned value.
    if (ApplicationHandler.getCurrent() == null) {
      WindowsKeychainFixer.setHandlers(arrayOfNulls<ApplicationHandler>(3))
    }
    return result
  }
}
