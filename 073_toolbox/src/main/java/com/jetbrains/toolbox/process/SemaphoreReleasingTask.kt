/*
 * Wraps a task so that a semaphore permit is released first, which lets a waiting thread go on,
 * and then the task runs on the current thread. Failures other than InterruptedException are
 * logged with the name and label, and an interruption is dropped without logging. The log text
 * pieces come from a three-entry table that the companion object decodes once.
 */
package com.jetbrains.toolbox.process

import org.tinylog.b.VX
import java.util.concurrent.Semaphore

internal class SemaphoreReleasingTask(
  private val semaphore: Semaphore,
  private val task: () -> Unit,
  private val name: String,
  private val label: String
) : () -> Unit {
  override fun invoke() {
    releaseAndRun()
  }

  fun releaseAndRun() {
    try {
      // The release comes before the task, so the waiter is let go even if the task throws.
      semaphore.release()
      task()
    } catch (e: Throwable) {
      // The message is table entry 2, name, entry 1, label, entry 0, then the exception message.
      if (e !is InterruptedException) VX.j.d(e, strings[2] + name + strings[1] + label + strings[0] + e.message)
    }
  }

  companion object {
    private val strings: Array<String?> = decodeStrings()

    // the string table is kept in one packed, xor-masked block;
    // each entry is preceded by its length, except the first
    private fun decodeStrings(): Array<String?> {
      val stringArray = arrayOfNulls<String>(3)
      var stringArrayIndex = 0

      val packed = ""
      val packedLength = "".length

      var size = 2
      var index = -1

      while (true) {
        // The increment steps past the length char that comes before each entry.
        index++
        stringArray[stringArrayIndex++] = decrypt(118, unmaskShort(packed.substring(index, index + size)))
        index += size
        if (index >= packedLength) break
        size = packed[index].code
      }

      return stringArray
    }

    private fun unmaskShort(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x4d).toChar()
      return chars
    }

    private fun decrypt(xorNumber: Int, chars: CharArray): String {
      for (j in chars.indices) {
        // This seven-position cycling key is XORed with 118 before it is applied to each char.
        val xorKey = when (j % 7) {
          0 -> 88
          1 -> 126
          2 -> 38
          3 -> 3
          4 -> 76
          5 -> 76
          else -> 77
        }
        chars[j] = (chars[j].code xor (xorNumber xor xorKey)).toChar()
      }
      return String(chars).intern()
    }
  }
}
