/*
 * Tests whether an application type string equals one fixed entry of a private two-entry table,
 * which the companion builds once per class load by cutting a packed string into length-prefixed
 * chunks and XOR-decoding each one.
 */
package com.jetbrains.toolbox

class ApplicationTypeChecker private constructor() {
  companion object {
    // Decodes the string table with key 57
    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(2)
      var index = 0
      val data = ""
      val length = data.length
      var chunkLength = '\u000f'.code
      var offset = -1
      while (true) {
        // Skips the character that holds this chunk's length; the first length comes from the
        // starting value, and later ones are read at the end of the previous pass.
        offset++
        table[index++] = decrypt(57, prepareChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        chunkLength = data[offset].code
      }
      @Suppress("UNCHECKED_CAST")
      (table as Array<String>)
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only single-character chunks get this extra XOR before the shared decoding; longer chunks
      // pass through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x73).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 31
          1 -> 111
          2 -> 58
          3 -> 66
          4 -> 43
          5 -> 32
          else -> 115
        }
        // The mask repeats every seven characters, so character 7 uses the same mask as character
        // 0.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Uses string equality, so the match must be exact and case-sensitive.
   */
  fun isApplicationType(applicationType: String): Boolean {
    return applicationType == strings[1]
  }
}
