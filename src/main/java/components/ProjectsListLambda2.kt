/*
 * Holds a composable that draws the download icon with a translated content description and the
 * arguments 2.unit and 3.unit. The description is computed once when the object initializes.
 * keyChars applies a fixed mask when there is a single char, and decode XORs every char with seed
 * 28 combined with one of seven keys chosen by position.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.i18n
import jewel.Icon
import jewel.icons.Icon as Icons
import jewel.icons.icon.Download as download
import org.jetbrains.crystal.geometry.unit

internal object ProjectsListLambda2 {
  private val contentDescription: String = decode(28, keyChars(""))

  public val lambda_2: (@Composable() () -> Unit) = {
    Icon(Icons.download, i18n.tr(contentDescription), 2.unit, 3.unit)
  }

  // Strings are stored XOR-encoded and decoded on first use.
  private fun keyChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x77).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // Example: at index 8, 8 % 7 is 1, so that char is XORed with 28 xor 116, which is 104.
      val key = when (index % 7) {
        0 -> 9
        1 -> 116
        2 -> 8
        3 -> 112
        4 -> 1
        5 -> 36
        else -> 119
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
