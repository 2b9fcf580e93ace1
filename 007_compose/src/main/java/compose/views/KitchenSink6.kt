package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

// Texts are kept encoded and decoded once when this file is loaded.
private val texts: Array<String> = decodeTexts("", '\u000b', 1)

@Composable
public fun RowScope.KitchenSink6(
) {
  LinkButton(texts[1], {  }, external = true)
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
    chars[0] = (chars[0].code xor 0x39).toChar()
  }
  return chars
}

private fun decodeText(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 105
      1 -> 65
      2 -> 56
      3 -> 117
      4 -> 103
      5 -> 24
      else -> 57
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
