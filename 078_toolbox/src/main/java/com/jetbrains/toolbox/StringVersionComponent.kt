/*
 * Represents one textual piece of a version and orders it against other pieces. Two textual pieces
 * compare lexicographically, and a textual piece always ranks below a piece of any other kind.
 */
package com.jetbrains.toolbox

class StringVersionComponent(private val value: String) : VersionComponent() {
  /**
   * For example, "alpha" against "beta" is negative. Against a non-textual piece the result is
   * fixed at -1, which mirrors the 1 returned by the numeric piece.
   */
  override fun compareTo(other: com.jetbrains.toolbox.VersionComponent): Int {
    return if (other is com.jetbrains.toolbox.StringVersionComponent) {
      value.compareTo(other.value)
    } else -1
  }

  override fun toString(): String {
    return value
  }

  companion object {
    private val paramName = rebuildString(121, toCharBuffer(""))
    private fun toCharBuffer(s: kotlin.String): kotlin.CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 90).toChar()
      }
      return chars
    }

    private fun rebuildString(key: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
      val length = chars.size
      var index = 0
      while (true) {
        if (length <= index) {
          return String(chars).intern()
        }
        val c = chars[index]
        val mask: kotlin.Int = when (index % 7) {
          0 -> 46
          1 -> 31
          2 -> 120
          3 -> 48
          4 -> 70
          5 -> 25
          else -> 90
        }
        chars[index] = (c.code xor (key xor mask)).toChar()
        index++
      }
    }
  }
}
