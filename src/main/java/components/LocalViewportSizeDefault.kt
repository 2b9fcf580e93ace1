/*
 * Provides a viewport size default that never yields an IntSize: calling it always throws
 * IllegalStateException with a message decoded once at file load.
 */
package components

import androidx.compose.ui.unit.IntSize

/**
 * Uses key 74 with this file's own toMaskedChars and decode pair.
 */
private val errorMessage: String = decode(74, toMaskedChars(""))

internal fun LocalViewportSizeDefault(): IntSize {
  error(errorMessage)
}

private fun toMaskedChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x17).toChar()
  }
  return chars
}

// Reverses the position-dependent XOR applied to the stored message.
private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 73
      1 -> 72
      2 -> 17
      3 -> 41
      4 -> 97
      5 -> 105
      else -> 23
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
