/*
 * Releases a semaphore permit and then runs an action, as a no-arg function whose invoke forwards
 * to releaseAndRun. Throwables from the action are logged with the task name, task id and message,
 * except InterruptedException, which ends the call silently.
 */
package com.jetbrains.toolbox.process

import java.util.concurrent.Semaphore
import org.tinylog.a.W7

internal class SemaphoreReleaser(
  private val semaphore: Semaphore,
  private val action: () -> Unit,
  private val taskName: String,
  private val taskId: String) : () -> Unit {
  override fun invoke() = releaseAndRun()

  fun releaseAndRun() {
    try {
      // The release comes before the action, so a thread waiting on the semaphore can proceed
      // whether the action finishes or throws.
      semaphore.release()
      action()
    } catch (t: Throwable) {
      if (t is InterruptedException) {
        return
      }
      else W7.i.d(t, "${decodedStrings[1]}$taskName${decodedStrings[0]}$taskId${decodedStrings[2]}${t.message}")
    }
  }

  private companion object {
    private val decodedStrings = decodeStrings()

    // The string table is stored as length-prefixed, XOR-masked chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val strings = arrayOfNulls<String>(3)
      var j = 0
      val data = ""
      val length = data.length
      var chunkLength = 2
      var index = -1

      while (true) {
        index++
        strings[j++] = decodeIt(47, unmask(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= length) {
          break
        }
        chunkLength = data[index].toInt()
      }

      return strings as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      // Only one-char chunks get this extra mask.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x32).toChar()
      }
      return chars
    }

    private fun decodeIt(
      seed: Int,
      v: CharArray
    ): String {
      for (i in v.indices) {
        // The key repeats every seven chars; for example, seed 47 at i = 0 gives 47 xor 53 = 26.
        val t = (seed xor when (i % 7) {
          0 -> 53
          1 -> 98
          2 -> 21
          3 -> 56
          4 -> 8
          5 -> 23
          else -> 50
        })
        v[i] = (v[i].toInt() xor t).toChar()
      }
      return String(v).intern()
    }
  }
}
