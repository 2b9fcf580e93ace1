package navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.i18n.i18n

@Composable
fun Tab.getTitle(): String {
  val i18n = LocalI18n.current

  return i18n.tr(name)
}

// This does nothing, it's used to get the strings into the gettext generation.
@Suppress("unused")
private fun __for_gettext() {
  i18n.tr(strings[0])
  i18n.tr(strings[3])
}

private val strings: Array<String?> = run {
  val table = arrayOfNulls<String>(5)
  val count = unpack(table, 0, "", 8, 36)
  unpack(table, count, "", 5, 76)
  table
}

// Splits the data into chunks, each led by its length except the first, and decodes each one into the table.
private fun unpack(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
  var count = start
  var pos = 0
  var length = firstLength
  while (true) {
    table[count++] = decode(key, unmask(data.substring(pos, pos + length)))
    pos += length
    if (pos >= data.length) return count
    length = data[pos].code
    pos++
  }
}

private fun unmask(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x50).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 22
      1 -> 2
      2 -> 117
      3 -> 9
      4 -> 21
      5 -> 73
      else -> 80
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
