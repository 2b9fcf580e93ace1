/*
 * Forwards a call to ActionHandler.execute after picking a default for its Boolean argument from a
 * bit mask, and refuses calls whose marker is non-null. The refusal message is built once, when
 * the object loads, by XORing the characters of a literal.
 */
package com.jetbrains.toolbox

public object DefaultArgumentBridge {
  private val message: String =
    decodeString(
      key = 82,
      chars = xorChars(string = ""),
    )

  @JvmStatic
  public suspend fun callWithDefaults(
    handler: ActionHandler,
    arg: Boolean,
    mask: Int,
    marker: Any?,
  ): Any? {
    // A non-null marker is refused before the mask is read or the handler is called.
    if (marker != null) {
      throw UnsupportedOperationException(message)
    }
    // Bit 0 of the mask selects the default value for the flag.
    val flag = if ((mask and 1) != 0) false else arg
    return handler.execute(
      arg = flag,
    )
  }

  private fun xorChars(string: String): CharArray {
    val chars = string.toCharArray()
    // Only arrays shorter than two characters get this extra XOR of their first character with
    // 0x31, and it happens before decodeString runs.
    if (chars.size < 2) {
      chars[0] = chars[0].code.xor(0x31).toChar()
    }
    return chars
  }

  private fun decodeString(
    key: Int,
    chars: CharArray,
  ): String = String(
    buffer = chars.apply {
      // Each character is XORed with key XOR a constant chosen by index mod 7, so index 7 reuses
      // the constant for index 0; the resulting string is interned.
      for (index in indices) {
        this[index] = this[index].code.xor(
          key.xor(
            other = when (index % 7) {
              0 -> 0x4a
              1 -> 0x5c
              2 -> 0x38
              3 -> 0xa
              4 -> 0xd
              5 -> 0x45
              else -> 0x31
            },
          ),
        ).toChar()
      }
    },
  ).intern()
}
