/*
 * Represents one numeric piece of a version and orders it against other pieces. Two numeric pieces
 * compare by their integer values, and a numeric piece always ranks above a piece of any other
 * kind.
 */
package com.jetbrains.toolbox

class IntVersionComponent(private val value: Int) : VersionComponent() {
  /**
   * Against another numeric piece, 3 versus 10 gives a negative result. Against any other kind of
   * piece the result is fixed at 1.
   */
  override fun compareTo(other: com.jetbrains.toolbox.VersionComponent): Int {
    return if (other is com.jetbrains.toolbox.IntVersionComponent) {
      value.compareTo(other.value)
    } else 1
  }

  override fun toString(): String {
    return value.toString()
  }

  companion object {
    private val paramName = rebuildString(78, toCharBuffer(""))
    private fun toCharBuffer(s: kotlin.String): kotlin.CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 39).toChar()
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
          0 -> 98
          1 -> 54
          2 -> 126
          3 -> 73
          4 -> 108
          5 -> 83
          else -> 39
        }
        chars[index] = (c.code xor (key xor mask)).toChar()
        index++
      }
    }
  }
}
