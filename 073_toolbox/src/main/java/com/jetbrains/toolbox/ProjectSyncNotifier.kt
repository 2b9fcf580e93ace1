/*
 * Passes one InstalledItem to an ItemProcessor's onItemUpdated when invoked with a processor in
 * scope as receiver. Its companion decodes a two-entry string table once at class load, reading
 * chunks whose lengths are stored inline.
 */
package com.jetbrains.toolbox

class ProjectSyncNotifier(private val item:InstalledItem) {
  suspend operator fun ItemProcessor.invoke() {
    onItemUpdated(item)
  }

  companion object {
    private val strings: Array<String>

    init {
      val tab = arrayOfNulls<String>(2)
      var pos = 0
      val part = ""
      var partPos = -1
      val len = part.length
      var keyChar = '/'
      while (true) {
        partPos++
        var chars = part.substring(partPos, partPos + keyChar.toInt()).toCharArray()

        // Single-char chunks are XORed once more before decodeString runs.
        if (chars.size < 2) {
          chars[0] = chars[0].toInt().xor(89).toChar()
        }

        var value = decodeString(117, chars)
        tab[pos++] = value
        // Step past the chunk to the char holding the next length; reaching len ends the loop.
        partPos += keyChar.toInt()

        if (partPos >= len) {
          break  // End of strings array reached
        }
        keyChar = part[partPos]
      }
      strings = tab as Array<String>
    }

    private fun decodeString (key: Int, chars: CharArray): String {
      var i = 0
      val len = chars.size
      while (i < len) {
        val keyIndex = when (i % 7) {
          0 -> 11
          1 -> 15
          2 -> 52
          3 -> 108
          4 -> 110
          5 -> 68
          6 -> 89
          else -> 0
        }
        // Each char is XORed with key xor the i mod 7 mask, mutating the passed array, and the
        // result is returned as an interned String.
        chars[i] = chars[i].toInt().xor((key xor keyIndex)).toChar()
        i++
      }
      return String(chars).intern()
    }
  } // companion
} // ProjectSyncNotifier
