/*
 * Shows the settings icon from jewel.icons with a content description that is decoded once at
 * object initialization and reused on every composition of content.
 */
package compose.views

import androidx.compose.material.Icon
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import jewel.icons.icon.Settings as settings

internal object ComposableSingletonsKitchenSinkKt17 {
  private val contentDescription: String = decode(100, unmask(""))

  val content: @Composable () -> Unit = {
    val token = ComposableSingletonsKitchenSinkKt.flowToken()
    Icon(
      jewel.icons.Icon.settings,
      contentDescription,
      Modifier.size(2.unit)
    )
    // A non-null token skips the rest of the group.
    if (token != null) {
      // skipToGroupEnd tells the composer to skip the remaining content of the current group.
      currentComposer.skipToGroupEnd()
    }
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x68).toChar()
    }
    return chars
  }

  /**
   * Each index combines key with a seven-step mask. At index 0 that gives 100 xor 122 = 30, and
   * index 7 reuses the same value.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 122
        1 -> 17
        2 -> 30
        3 -> 79
        4 -> 49
        5 -> 6
        else -> 104
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance for equal text.
    return String(chars).intern()
  }
}
