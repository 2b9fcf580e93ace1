/*
 * Displays a Text holding a string that is decoded a single time, when the object initializes, and
 * shared by every composition.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer

internal object ComposableSingletonsKitchenSinkKt19 {
  private val text: String = decode(36, unmask(""))

  val content: @Composable () -> Unit = {
    val token = ComposableSingletonsKitchenSinkKt.flowToken()
    Text(text)
    // A non-null token skips the rest of the group.
    if (token != null) {
      currentComposer.skipToGroupEnd()
    }
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    // A one-character input has its character xored with 0x12. Longer input is left as it is.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x12).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // At index 0 the applied xor is 36 xor 126 = 90, and index 7 uses the same value.
      val mask = when (i % 7) {
        0 -> 126
        1 -> 78
        2 -> 53
        3 -> 116
        4 -> 92
        5 -> 47
        else -> 18
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
