/*
 * Pairs an algorithm name with a value and renders the pair through toString, using a string table
 * that the companion fills once when it is first initialized.
 */
package com.jetbrains.toolbox

data class AlgorithmValue(val alg: String, val value: String) {
  /**
   * The result is table entry 1, then alg, then entry 0, then value, so the table entries frame
   * the two fields.
   */
  override fun toString(): String {
    return StringBuilder().apply {
      append(messages[1])
      append(alg)
      append(messages[0])
      append(value)
      append("")
    }.toString()
  }

  companion object {
    // Decodes the obfuscated string table from two packed blobs
    private val messages: Array<String?> = run {
      val result = arrayOfNulls<String>(4)
      val next = decodeInto(result, 0, "", '\b'.code, 44)
      decodeInto(result, next, "", '\u0005'.code, 80)
      result
    }

    /**
     * Fills result from start, reading each next segment's length from the character after the
     * previous segment, and returns the next free slot so a second call can continue.
     */
    private fun decodeInto(result: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var count = start
      var segmentLength = firstLength
      var index = -1
      while (true) {
        index++
        result[count++] = decode(key, prepare(blob.substring(index, index + segmentLength)))
        index += segmentLength
        if (index >= blob.length) return count
        segmentLength = blob[index].code
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4d).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key XOR a mask chosen by its index mod 7, and the result is
     * interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 87
          1 -> 49
          2 -> 40
          3 -> 69
          4 -> 124
          5 -> 4
          else -> 77
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
