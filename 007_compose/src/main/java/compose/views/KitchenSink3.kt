package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

// Texts are kept encoded and decoded once when this file is loaded.
private val texts: Array<String> = decodeTexts("", '\u000b', 24)

@Composable
public fun RowScope.KitchenSink3(
) {
  Button(texts[1], {  }, enabled = false, focusable = true, isDefault = true)
}

// Splits the packed table; each entry after the first is preceded by its length.
private fun decodeTexts(packed: String, firstLength: Char, key: Int): Array<String> {
  val result = Array(2) { "" }
  var count = 0
  var length = firstLength.code
  var pos = -1
  while (true) {
    pos++
    result[count++] = decodeText(key, toChars(packed.substring(pos, pos + length)))
    pos += length
    if (pos >= packed.length) break
    length = packed[pos].code
  }
  return result
}

private fun toChars(part: String): CharArray {
  val chars = part.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x4d).toChar()
  }
  return chars
}

private fun decodeText(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 20
      1 -> 71
      2 -> 38
      3 -> 33
      4 -> 50
      5 -> 37
      else -> 77
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
