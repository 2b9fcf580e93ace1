/*
 * Shows a disabled Input in a row, using text decoded once at object initialization: decodeLabels
 * slices a packed table into chunks and runs each chunk through unmask and then decode.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import org.jetbrains.crystal.Input

internal object ComposableSingletonsKitchenSinkKt15 {
  private val labels: Array<String> = decodeLabels()

  /**
   * Label and placeholder both take labels[2]. The token is fetched before Input is emitted.
   */
  val content: @Composable RowScope.() -> Unit = {
    val token = ComposableSingletonsKitchenSinkKt.flowToken()
    Input(
      labels[0],
      onValueChange = {},
      enabled = false,
      label = labels[2],
      placeholder = labels[2]
    )
    // A non-null token skips the rest of the group.
    if (token != null) {
      currentComposer.skipToGroupEnd()
    }
  }

  // Splits the packed table into length-prefixed chunks and decodes each one.
  private fun decodeLabels(): Array<String> {
    val result = arrayOfNulls<String>(3)
    var index = 0
    val packed = ""
    val length = packed.length
    var chunk = 14
    var pos = -1
    // After each chunk, pos sits on a length character. For example, a first chunk of 14 covers
    // positions 0 to 13, the character at 14 holds the next length, and the pos++ at the top of
    // the loop skips it.
    while (true) {
      pos++
      result[index++] = decode(9, unmask(packed.substring(pos, pos + chunk)))
      pos += chunk
      if (pos >= length) {
        break
      }
      chunk = packed[pos].code
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x3a).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask repeats every seven characters, so index 7 reuses 87. At index 0 the applied xor
      // is 9 xor 87 = 94.
      val mask = when (i % 7) {
        0 -> 87
        1 -> 56
        2 -> 91
        3 -> 106
        4 -> 18
        5 -> 96
        else -> 58
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
