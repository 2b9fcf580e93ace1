/*
 * Carries two InstalledItem values and reports an update by passing both to onUpdate on a
 * receiving ItemStageHandler, with appState first and otherState second. Its companion object
 * decodes a two-entry string table once, from length-prefixed chunks, using a seven-value cycling
 * XOR mask combined with a fixed key.
 */
package com.jetbrains.toolbox

internal class NotifyApplicationWithTwoStates(private val appState: InstalledItem,
                                              private val otherState: InstalledItem) {
  companion object {
    // XOR-decoded string table, split into length-prefixed chunks
    private val decodedStrings: Array<String?> = run {
      val lookupCount = 2
      val decodedStrings = arrayOfNulls<String>(lookupCount)
      var index = 0

      fun decodeChars(value: String): CharArray = value.toCharArray().apply {
        // The extra first-char XOR applies only to chunks shorter than two chars.
        if (size < lookupCount) this[0] = this[0].code.xor(69).toChar()
      }

      fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
          val secretKeyA = when (i % 7) {
            // For char i, the entry at i % 7 is combined with the key; position 13, for instance,
            // uses the entry for 6.
            0    -> 43
            1    -> 65
            2    -> 6
            3    -> 102
            4    -> 82
            5    -> 22
            else -> 69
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
          // The first chunk is 10 chars long, so it spans indices 0 to 9; each later length is
          // read from the char just past the previous chunk.
          val strChars = decodeChars(substring(++offset, offset + chunkLength))
          decodedStrings[index++] = decodeString(112, strChars)
          offset += chunkLength
          if (offset >= length) break
          chunkLength = this[offset].code
        }
      }
      
      decodedStrings
    }
    
    /**
     * Slots beyond index 1 do not exist, and an unfilled slot reads as null.
     */
    fun decode(index: Int): String? = decodedStrings[index]
  }

  suspend fun ItemStageHandler.notifyApplication() {
    // The argument order matters: appState goes first and otherState second.
    onUpdate(appState, otherState)
  }
}
