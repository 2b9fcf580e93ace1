/*
 * Holds a composable that shows MoreIcon with a name string decoded once when the object
 * initializes. keyChars masks a lone char, and then decode XORs each char with seed 69 combined
 * with a key chosen by index modulo 7. The result is interned.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MoreIcon

internal object ToolsListLambda2 {
  private val iconName: String = decode(69, keyChars(""))

  public val lambda_2: (@Composable() () -> Unit) = {
    MoreIcon(iconName)
  }

  // Strings are stored XOR-encoded and decoded on first use.
  private fun keyChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x26).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        // Example: index 0 uses 69 xor 59, which is 126.
        0 -> 59
        1 -> 126
        2 -> 83
        3 -> 124
        4 -> 70
        5 -> 48
        else -> 38
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
