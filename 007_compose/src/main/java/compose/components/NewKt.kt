/*
 * Builds a padded text label and a small round dot that share the NEW_INDICATOR_BACKGROUND color.
 * The label's default text is an entry of a string table decoded once at file load, then passed
 * through the current translator.
 */
package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.geometry.unit

import com.jetbrains.toolbox.ui.NEW_INDICATOR_BACKGROUND
import com.jetbrains.toolbox.ui.NEW_INDICATOR_CONTENT_COLOR

// Encoded string table: each part is (data, length of its first entry, key).
private val newStrings: Array<String> = run {
  // The five slots are filled in order across both parts, and requireNoNulls at the end checks
  // that every slot was written.
  val strings = arrayOfNulls<String>(5)
  var count = 0
  for ((data, firstLength, key) in listOf(Triple("", 11, 11), Triple("", 27, 91))) {
    var start = 0
    var length = firstLength
    while (true) {
      // Entries are read back to back, each length taken from the char after the previous entry.
      strings[count++] = decodeString(key, data.substring(start, start + length))
      start += length
      if (start >= data.length) break
      // The char after an entry holds the length of the next one.
      length = data[start].code
      start++
    }
  }
  strings.requireNoNulls()
}

private fun decodeString(key: Int, encoded: String): String {
  val chars = encoded.toCharArray()
  // A one-char entry gets an extra XOR with 0x68 before the loop.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x68).toChar()
  }
  for (i in chars.indices) {
    // The mask repeats every 7 chars; with key 11 at index 0 the char is XORed with 11 xor 30 =
    // 21.
    val mask = when (i % 7) {
      0 -> 30
      1 -> 70
      2 -> 78
      3 -> 33
      4 -> 94
      5 -> 19
      else -> 104
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  // Interning makes equal decoded strings share one instance.
  return String(chars).intern()
}

@Composable
fun NewLabel(
  modifier: Modifier = Modifier,
  text: String = LocalI18n.current.tr(newStrings[1])
) {
  Surface(
    modifier = modifier,
    shape = MaterialTheme.shapes.small,
    color = NEW_INDICATOR_BACKGROUND.current(),
    contentColor = NEW_INDICATOR_CONTENT_COLOR.current()
  ) {
    // Providing body2 here gives the inner Text its style without passing one.
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
      Text(
        text = text,
        modifier = Modifier.padding(
          horizontal = 0.75.unit,
          vertical = 0.25.unit
        )
      )
    }
  }
}

@Composable
fun NewIndicator(modifier: Modifier = Modifier) {
  // CornerSize(50) rounds 50 percent of each side, so the 1-unit square draws as a circle, and the
  // empty content block leaves it a plain dot.
  Surface(
    modifier = modifier.size(1.unit),
    shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
    color = NEW_INDICATOR_BACKGROUND.current(),
  ) {

  }
}
