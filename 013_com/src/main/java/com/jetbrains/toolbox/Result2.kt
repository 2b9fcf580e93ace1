/*
 * Holds a single success flag with value equality. Two Result2 instances are equal exactly when
 * their flags match, and hashCode returns 1 or 0 to agree with that.
 */
package com.jetbrains.toolbox

/**
 * successful is a var, so changing it changes equality and hash; avoid doing so while the instance
 * is a hash key.
 */
class Result2(var successful: Boolean = false) {

  /**
   * The text is the companion's label followed by true or false.
   */
  override fun toString(): String = label+successful+ ""

  override fun hashCode() = if (successful) 1 else 0

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Result2) return false

    return successful == other.successful
  }

  companion object {
    /**
     * The label is computed once, when the companion initializes.
     */
    private val label = decode(37, prepare(""))

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 9).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 6
          1 -> 115
          2 -> 80
          3 -> 45
          4 -> 22
          5 -> 114
          else -> 9
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
