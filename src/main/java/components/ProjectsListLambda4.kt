/*
 * Holds a composable that shows MoreIcon with a name string decoded once when the object
 * initializes. keyChars masks a lone char, and then decode XORs each char with seed 108 combined
 * with a key chosen by index modulo 7. The result is interned.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MoreIcon

internal object ProjectsListLambda4 {
  private val iconName: String = decode(108, keyChars(""))

  public val lambda_4: (@Composable() () -> Unit) = {
    MoreIcon(iconName)
  }

  // Strings are stored XOR-encoded and decoded on first use.
  private fun keyChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x2f).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        // Example: index 0 uses 108 xor 93, which is 49.
        0 -> 93
        1 -> 6
        2 -> 55
        3 -> 89
        4 -> 118
        5 -> 19
        else -> 47
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
