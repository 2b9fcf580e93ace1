package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

// Texts are kept encoded and decoded once when this file is loaded.
private val texts: Array<String> = decodeTexts("", '\u000b', 51)

@Composable
public fun RowScope.KitchenSink4(
) {
  LinkButton(texts[1], {  })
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
    chars[0] = (chars[0].code xor 0x7e).toChar()
  }
  return chars
}

private fun decodeText(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 47
      1 -> 41
      2 -> 23
      3 -> 123
      4 -> 105
      5 -> 66
      else -> 126
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
