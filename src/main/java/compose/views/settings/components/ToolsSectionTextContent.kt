/*
 * Shows one translated line as a material Text by passing entry 1 of a private string table
 * through i18n.tr. The table is filled once, when the companion object is initialized.
 */
package compose.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import org.xnap.commons.i18n.I18n

/**
 * The container for a text displayed in 'Tools' section.
 */
internal class ToolsSectionTextContent(
  private val i18n: I18n
) : @Composable () -> Unit {

  @Composable
  override fun invoke() {
    Text(
      text = i18n.tr(STRINGS[1])
    )
  }

  private companion object {
    // Decodes the class's obfuscated string table.
    private val STRINGS: Array<String?> = run {
      val strings = arrayOfNulls<String>(2)
      var index = 0
      val packed = ""
      val length = packed.length
      var chunkLength = '2'.code
      var offset = -1
      // Each pass decodes one chunk into the next array slot. The first chunk length is the code
      // of '2', and after that the character following each chunk supplies the next length.
      while (true) {
        offset++
        strings[index++] = decodeString(104, decodeChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
          break
        }
        chunkLength = packed[offset].code
      }
      strings
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-character chunk is first XORed with 0x40, and then every chunk goes through the
      // positional pass below.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x40).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask is chosen by position modulo 7, so index 7 uses the same mask as index 0. With
        // key 104, index 0 gives 104 xor 104 = 0, which leaves that character unchanged.
        val mask = when (index % 7) {
          0 -> 104
          1 -> 50
          2 -> 51
          3 -> 89
          4 -> 87
          5 -> 28
          else -> 64
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
