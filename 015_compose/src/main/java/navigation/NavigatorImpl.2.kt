/*
 * Provides the composition-local Navigator and a composable that picks the text for a back action,
 * using a string table built once when the file loads. The table is filled by unpack, which cuts
 * the packed text into chunks and passes each through unmask and decode. Reading LocalNavigator
 * with no provider throws, with a message built the same way.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Navigator

var flowState: Int = 0

/**
 * Returns 44 while flowState is still 0, and 0 otherwise; building strings sets flowState to 46.
 */
fun flowMarker(): Int = if (flowState == 0) 44 else 0

val LocalNavigator =
  compositionLocalOf<Navigator> { error(noNavigatorMessage) }

@Composable
fun Navigator.getBackLabel(): String {
  val i18n = LocalI18n.current
  // The main screen is labelled by the main tab's translated name, any other screen by its own
  // title, and a null previous screen by the translated fourth table entry.
  return if (previousScreen == Screen.Main) {
    i18n.tr(mainPageTab.name)
  } else {
    previousScreen?.getTitle() ?: i18n.tr(strings[3])
  }
}

/**
 * The table has five slots; the second unpack call starts writing where the first stopped, using
 * its own key.
 */
private val strings: Array<String?> = run {
  flowState = 46
  val table = arrayOfNulls<String>(5)
  val count = unpack(table, 0, "", 6, 4)
  unpack(table, count, "", 4, 22)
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
    // Each later chunk's length is the code of the char just before it.
    length = data[pos].code
    pos++
  }
}

private fun unmask(s: String): CharArray {
  val chars = s.toCharArray()
  // Only a single-char chunk gets the extra XOR with 0x38.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x38).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 125
      1 -> 46
      2 -> 40
      3 -> 15
      4 -> 76
      5 -> 99
      else -> 56
    }
    // Each char is XORed with the key and a salt that repeats every seven positions; running the
    // same step again restores the input.
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}

private val noNavigatorMessage: String = decodeMessage(90, unmaskMessage(""))

private fun unmaskMessage(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x44).toChar()
  }
  return chars
}

private fun decodeMessage(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 96
      1 -> 99
      2 -> 110
      3 -> 91
      4 -> 74
      5 -> 50
      else -> 68
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
