/*
 * Releases one semaphore permit and then runs `action`, catching anything `action` throws. An
 * `InterruptedException` ends the call silently. Any other throwable goes to `W7.i.d` with `name`,
 * `detail` and its message, joined by fragments from the static `strings` table that the
 * companion's `init` fills from encoded chunks.
 */
package com.jetbrains.toolbox.process

import java.util.concurrent.Semaphore
import org.tinylog.a.W7

private class SemaphoreReleaser(private val semaphore: Semaphore, private val action: () -> Unit, private val name: String, private val detail: String) : Function0<Unit> {
  override operator fun invoke() {
    releaseAndRun()
  }

  internal fun releaseAndRun() {
    try {
      // The permit is released before `action`, so a waiter is freed even if `action` blocks or
      // throws.
      semaphore.release()
      action()
    } catch (e: Throwable) {
      if(InterruptedException::class.java.isInstance(e)) return
      W7.i.d(e, "${strings[2]}$name${strings[0]}$detail${strings[1]}${e.message}")
    }
  }

  companion object {
    private val strings = arrayOfNulls<String>(3)

    // Decodes the message table from the encoded chunks.
    init {
      var index = 0
      val encoded = ""
      val length = encoded.length
      var chunk = 2
      var pos = -1
      // Every chunk is decoded with key 32; the character after each chunk gives the next chunk's
      // length.
      while (true) {
        pos++
        strings[index++] = decode(32, mask(encoded.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = encoded[pos].code
      }
    }

    /**
     * One-character chunks are XORed with 0x3d before `decode`.
     */
    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 112
          1 -> 121
          2 -> 39
          3 -> 75
          4 -> 65
          5 -> 71
          else -> 61
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

}
