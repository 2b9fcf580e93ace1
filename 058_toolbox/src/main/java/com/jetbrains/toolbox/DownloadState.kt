/*
 * Holds the live record of one download: name, timestamp, location text, byte counters, status,
 * label, and pause and running flags. The downloaded count and the running flag are atomic
 * objects, while the other mutable fields are plain properties that DownloadTask rewrites in
 * place.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The downloaded and running references never change, so holders of this state always see the same
 * counter and flag objects.
 */
class DownloadState(val name: String, val timestamp: Long, var location: String, val downloaded: AtomicLong, var total: Long, var status: Priority, var label: String, var paused: Boolean, val running: AtomicBoolean) {

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    // Decodes the obfuscated string table chunk by chunk; each further chunk starts with its length.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(8)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 6
      var key = 18
      var index = -1
      var secondPart = false
      while (true) {
        index++
        table[count++] = decode(key, toChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].toInt()
          continue
        }
        // After the first block is used up, the loop runs once more on a second block with its own
        // starting chunk length and key, then stops.
        if (secondPart) break
        data = ""
        length = data.length
        chunk = 13
        key = 119
        index = -1
        secondPart = true
      }
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // Only one-character chunks get this extra XOR before the positional mask.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x76).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven characters, so positions 0 and 7 share one. Each character
        // is XORed with key xor mask; for example, key 18 and mask 99 give 113.
        val mask = when (index % 7) {
          0 -> 99
          1 -> 68
          2 -> 40
          3 -> 38
          4 -> 74
          5 -> 16
          else -> 118
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
