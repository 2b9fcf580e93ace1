/*
 * Pairs an InstalledItem with a LocalItem and reports an update to an ItemStageHandler, passing
 * the LocalItem after converting it to an InstalledItem. The companion decodes two strings once by
 * slicing chunks, each preceded by a length char, and masking each char with a cycling seven-entry
 * XOR table mixed with a fixed key. decode exposes the result by index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LocalItem

internal class NotifyApplicationWithHolder(private val appState: InstalledItem,
                                           private val holder: LocalItem) {
  companion object {
    // XOR-decoded string table, split into length-prefixed chunks
    private val decodedStrings: Array<String?> = run {
      val lookupCount = 2
      val decodedStrings = arrayOfNulls<String>(lookupCount)
      var index = 0

      fun decodeChars(value: String): CharArray = value.toCharArray().apply {
        // The first char is re-XORed only when the chunk has fewer than two chars.
        if (size < lookupCount) this[0] = this[0].code.xor(72).toChar()
      }

      fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
          val secretKeyA = when (i % 7) {
            // Char positions map to table entries by i % 7, so position 8 uses the entry for 1
            // before the key is mixed in.
            0    -> 14
            1    -> 88
            2    -> 82
            3    -> 6
            4    -> 106
            5    -> 59
            else -> 72
          }
          val secretKeyB = key
          chars[i] = chars[i].code.xor(secretKeyA.xor(secretKeyB)).toChar()
        }
        return String(chars).intern()
      }
      
      "".run {
        var chunkLength = '/'.code
        var offset = -1
        while (true) {
          // The first length is '/'.code, which is 47, so the first slice is indices 0 to 46, and
          // index 47 gives the following chunk's length.
          val strChars = decodeChars(substring(++offset, offset + chunkLength))
          decodedStrings[index++] = decodeString(88, strChars)
          offset += chunkLength
          if (offset >= length) break
          chunkLength = this[offset].code
        }
      }
      
      decodedStrings
    }
    
    /**
     * Returns slot 0 or 1 as filled by the loop, or null for a slot left empty.
     */
    fun decode(index: Int): String? = decodedStrings[index]
  }

  suspend fun ItemStageHandler.notifyApplication() {
    // The holder is converted at call time, so each call builds its item from the holder's state
    // at that moment.
    onUpdate(appState, holder.toInstalledItem())
  }
}
