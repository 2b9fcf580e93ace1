/*
 * Supplies composable content for an installed tool's menu: one Text showing a label translated
 * through I18n. The label's resource key comes from a two-slot array filled once in the companion,
 * where an encoded string is split into length-prefixed chunks and each chunk is XOR-decoded.
 */
package components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import org.xnap.commons.i18n.I18n

public class InstalledToolMenuContent(
  private val i18n: I18n
) : @Composable () -> Unit {
  @Composable
  public override fun invoke() {
    val flowGuard = flowGuard()
    // Slot 1 of the two-slot key array supplies the translation key.
    val toolSettingsText = i18n.tr(resourceKeys[1])
    Text(text = toolSettingsText)
    // When flowGuard returned null, the composer skips to the end of the current group.
    if (flowGuard == null) {
      currentComposer.skipToGroupEnd()
    }
  }

  private companion object {
    // Encoded data holds chunks separated by a char giving the next chunk's length.
    private val resourceKeys: Array<String?> = run {
      val keys = arrayOfNulls<String>(2)
      var count = 0
      val encoded = ""
      val limit = "".length
      // The first chunk has a fixed length of 21, and each later length is the char code just
      // after the previous chunk, so a char with code 10 makes the next chunk 10 chars long.
      var step = 21
      var decodeIndex = -1
      while (true) {
        // Incrementing first skips the length char, so the first chunk starts at 0 and each later
        // chunk starts one past its length char.
        decodeIndex++
        keys[count++] = decodeString(121,
            decodeChars(encoded.substring(decodeIndex, decodeIndex + step)))
        decodeIndex += step
        // The loop ends once the index reaches the end of the data, and since the array holds two
        // keys, the data must contain no more than two chunks.
        if (decodeIndex >= limit) {
          break
        }
        step = encoded[decodeIndex].code
      }
      keys
    }

    private fun decodeChars(encoded: String): CharArray {
      val c = encoded.toCharArray()
      if (c.size < 2) {
        c[0] = (c[0].code xor 30).toChar()
      }
      return c
    }

    // XORs every char with the key and a repeating seven-value mask.
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 74
          1 -> 101
          2 -> 56
          3 -> 110
          4 -> 58
          5 -> 60
          else -> 30
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
