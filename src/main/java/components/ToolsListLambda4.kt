/*
 * Holds a composable that shows MoreIcon with a name string decoded once when the object
 * initializes. keyChars masks a lone char, and then decode XORs each char with seed 3 combined
 * with a key chosen by index modulo 7. The result is interned.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MoreIcon

internal object ToolsListLambda4 {
  private val iconName: String = decode(3, keyChars(""))

  public val lambda_4: (@Composable() () -> Unit) = {
    MoreIcon(iconName)
  }

  // Strings are stored XOR-encoded and decoded on first use.
  private fun keyChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x60).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        // Example: index 0 uses 3 xor 11, which is 8.
        0 -> 11
        1 -> 66
        2 -> 122
        3 -> 100
        4 -> 16
        5 -> 103
        else -> 96
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
