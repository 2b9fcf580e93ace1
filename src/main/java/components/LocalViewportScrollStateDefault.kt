/*
 * Provides a viewport scroll-state default that never returns a value: calling it always throws
 * IllegalStateException via error, using a message built once when the file loads.
 */
package components

import androidx.compose.foundation.ScrollState

/**
 * Built with key 16 and this file's own mask table, unlike the other files.
 */
private val errorMessage: String = decode(16, toMaskedChars(""))

internal fun LocalViewportScrollStateDefault(): ScrollState {
  error(errorMessage)
}

private fun toMaskedChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x65).toChar()
  }
  return chars
}

// Reverses the position-dependent XOR applied to the stored message.
private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 112
      1 -> 59
      2 -> 32
      3 -> 16
      4 -> 98
      5 -> 14
      else -> 101
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
