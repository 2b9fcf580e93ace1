/*
 * Holds a composable that shows MoreIcon with a name string decoded once when the object
 * initializes. keyChars masks a lone char, and then decode XORs each char with seed 124 combined
 * with a key chosen by index modulo 7. The result is interned.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MoreIcon

internal object ToolsListLambda1 {
  private val iconName: String = decode(124, keyChars(""))

  public val lambda_1: (@Composable() () -> Unit) = {
    MoreIcon(iconName)
  }

  // Strings are stored XOR-encoded and decoded on first use.
  private fun keyChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x32).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        // Example: index 0 uses 124 xor 78, which is 50.
        0 -> 78
        1 -> 103
        2 -> 117
        3 -> 6
        4 -> 69
        5 -> 38
        else -> 50
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
