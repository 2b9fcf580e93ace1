/*
 * Shows one translated line in SecondaryText style by passing entry 0 of a private string table
 * through i18n.tr. The table is built once, when the companion is first initialized, and is then
 * reused on every recomposition.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.SecondaryText
import org.xnap.commons.i18n.I18n

/**
 * The container for a secondary text displayed in 'Tools' section.
 */
internal class ToolsSectionSecondaryTextContent(private val i18n: I18n) : @Composable () -> Unit {

  @Composable
  override fun invoke() {
    SecondaryText(text = i18n.tr(STRINGS[0]))
  }

  private companion object {
    // Decodes the class's obfuscated string table.
    private val STRINGS: Array<String?> = run {
      val strings = arrayOfNulls<String>(2)
      var index = 0
      val packed = ""
      val length = packed.length
      var chunkLength = '\t'.code
      var offset = -1
      // The packed text is read chunk by chunk. The first chunk's length is the tab character's
      // code, and the character right after each chunk gives the next chunk's length as its char
      // code; the increment at the top of the loop skips that length character.
      while (true) {
        offset++
        strings[index++] = decodeString(71, decodeChars(packed.substring(offset, offset + chunkLength)))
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
      // A chunk of one character gets an extra XOR with 0x28 before the positional pass.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x28).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven characters, and each character is XORed with key xor mask.
        // For example, index 8 gives 8 % 7 = 1, so mask 56 and 71 xor 56 = 127.
        val mask = when (index % 7) {
          0 -> 57
          1 -> 56
          2 -> 108
          3 -> 80
          4 -> 59
          5 -> 91
          else -> 40
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
