/*
 * Stores one InstalledItem and, when notifyApplication runs on an ItemStageHandler, reports that
 * the item has started. The companion builds its two-string table on first use by cutting chunks
 * whose lengths come from the char before each chunk, then XOR-masking every char.
 */
package com.jetbrains.toolbox

internal class NotifyApplicationOnStart(private val appState: InstalledItem) {
  companion object {
    // XOR-decoded string table, split into length-prefixed chunks
    private val decodedStrings: Array<String?> = run {
      val lookupCount = 2
      val decodedStrings = arrayOfNulls<String>(lookupCount)
      var index = 0

      fun decodeChars(value: String): CharArray = value.toCharArray().apply {
        // Single-char chunks alone receive this extra first-char XOR.
        if (size < lookupCount) this[0] = this[0].code.xor(43).toChar()
      }

      fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
          val secretKeyA = when (i % 7) {
            // The mask restarts every seven positions; position 14 uses the same value as position
            // 0, combined with the key passed in.
            0    -> 123
            1    -> 50
            2    -> 103
            3    -> 3
            4    -> 36
            5    -> 75
            else -> 43
          }
          val secretKeyB = key
          chars[i] = chars[i].code.xor(secretKeyA.xor(secretKeyB)).toChar()
        }
        return String(chars).intern()
      }
      
      "".run {
        var chunkLength = '\n'.code
        var offset = -1
        while (true) {
          // A 10-char first chunk ('\n'.code) takes indices 0 to 9; offset then sits on index 10,
          // which holds the next length.
          val strChars = decodeChars(substring(++offset, offset + chunkLength))
          decodedStrings[index++] = decodeString(21, strChars)
          offset += chunkLength
          if (offset >= length) break
          chunkLength = this[offset].code
        }
      }
      
      decodedStrings
    }
    
    /**
     * Indices outside 0 to 1 throw ArrayIndexOutOfBoundsException.
     */
    fun decode(index: Int): String? = decodedStrings[index]
  }

  suspend fun ItemStageHandler.notifyApplication() {
    onStart(appState)
  }
}
