package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

// Texts are kept encoded and decoded once when this file is loaded.
private val texts: Array<String> = decodeTexts("", '\u0014', 98)

@Composable
public fun RowScope.KitchenSink5(
) {
  LinkButton(texts[0], {  }, enabled = false)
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
    chars[0] = (chars[0].code xor 0x5a).toChar()
  }
  return chars
}

private fun decodeText(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 105
      1 -> 115
      2 -> 85
      3 -> 119
      4 -> 22
      5 -> 93
      else -> 90
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
