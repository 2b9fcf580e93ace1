/*
 * Immutable pair of ints with value equality, a 31-based hash, and a toString that wraps x and y
 * in two labels from a private table decoded once when the companion initialises.
 */
package com.jetbrains.toolbox

class IntPair(val x: Int, val y: Int) {
  override fun toString(): String {
    return buildString {
      append(strings[0])
      append(x)
      append(strings[1])
      append(y)
      append("")
    }
  }

  override fun hashCode(): Int {
    return x.hashCode() * 31 + y.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IntPair) return false

    if (x != other.x) return false
    if (y != other.y) return false

    return true
  }

  companion object {
    // Decodes the string table, stored as length-prefixed chunks.
    private val strings: Array<String?> = run {
      var decryptedStringCount = 0
      val decryptedStrings = arrayOfNulls<String>(2)

      val encryptedString = ""
      val encryptedStringLength = encryptedString.length
      var chunkLength = 8
      var encryptedStringOffset = -1
      val key = 47
      // Reads one chunk per iteration, starting with length 8. After each chunk, the char at the
      // new offset gives the next length and is skipped by the pre-increment, until the offset
      // passes the end. All chunks share key 47.
      while (true) {
        encryptedStringOffset++
        decryptedStrings[decryptedStringCount++] = encryptedString
          .substring(encryptedStringOffset, encryptedStringOffset + chunkLength)
          .toScrambledChars()
          .decryptString(key)
        encryptedStringOffset += chunkLength
        if (encryptedStringOffset >= encryptedStringLength) {
          break
        }
        chunkLength = encryptedString[encryptedStringOffset].code
      }

      decryptedStrings
    }

    @JvmStatic
    val ZERO = IntPair(0, 0)

    private fun String.toScrambledChars(): CharArray {
      val result = toCharArray()
      if (result.size < 2) {
        result[0] = (result[0].toInt() xor 'O'.toInt()).toChar()
      }
      return result
    }

    /**
     * Does the same in-place XOR with key 47 and its own seven-entry mask. For example, index 0
     * uses 47 xor 34 = 13.
     */
    private fun CharArray.decryptString(key: Int): String {
      val result = this

      var j = 0
      val z = result.size
      while (j < z) {
        val c = result[j]
        val charKey = when (j % 7) {
          0 -> 34
          1 -> 76
          2 -> 59
          3 -> 105
          4 -> 96
          5 -> 75
          else -> 79
        }
        result[j] = (c.toInt() xor (key xor charKey)).toChar()
        j++
      }
      return String(result).intern()
    }
  }
}
