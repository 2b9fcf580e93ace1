/*
 * Mutable boolean holder whose equality, hash and text all follow the successful field alone.
 */
package com.jetbrains.toolbox

/**
 * Boolean wrapper
 * */
class SuccessFlag(
  var successful: Boolean = false,
) {

  /**
   * The text is a decoded label followed by true or false.
   */
  override fun toString(): String = "$label$successful"

  /**
   * A hash of 1 or 0 matches equals; because successful is mutable, changing it while the object
   * sits in a hash-based collection leaves it filed under the old hash.
   */
  override fun hashCode(): Int {
    return if (successful) 1 else 0
  }

  companion object {
    private val label = decode(50, unmask(""))

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x21).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 99
          1 -> 119
          2 -> 14
          3 -> 19
          4 -> 9
          5 -> 35
          else -> 33
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun equals(other: Any?): Boolean {
    return this === other || other is SuccessFlag && successful == other.successful
  }
}
