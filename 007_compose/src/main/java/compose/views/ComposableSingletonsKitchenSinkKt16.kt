/*
 * Shows a read-only Input in a row, with label and placeholder both set to labels[1]. The labels
 * are decoded once at object initialization by slicing a packed table and passing each chunk
 * through unmask and then decode.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import org.jetbrains.crystal.Input

internal object ComposableSingletonsKitchenSinkKt16 {
  private val labels: Array<String> = decodeLabels()

  val content: @Composable RowScope.() -> Unit = {
    val token = ComposableSingletonsKitchenSinkKt.flowToken()
    Input(
      labels[2],
      onValueChange = { _: String -> },
      readOnly = true,
      label = labels[1],
      placeholder = labels[1]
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
    // The first chunk is 11 characters long. Each later length is read from the character right
    // after the previous chunk.
    var chunk = 11
    var pos = -1
    while (true) {
      pos++
      result[index++] = decode(96, unmask(packed.substring(pos, pos + chunk)))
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
    // Only a single-character input is changed, by xoring it with 0xc. Longer input passes through
    // as it is.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0xc).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 23
        1 -> 78
        2 -> 1
        3 -> 63
        4 -> 86
        5 -> 53
        else -> 12
      }
      // Each character is xored with key xor mask, for example 96 xor 23 = 119 at index 0.
      // Applying the same xor a second time restores the original character.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
