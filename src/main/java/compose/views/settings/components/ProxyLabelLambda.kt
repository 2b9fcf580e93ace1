/*
 * Shows the proxy label text, taken from entry 1 of a decoded table and passed through i18n
 * translation.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Label
import org.xnap.commons.i18n.I18n

internal class ProxyLabelLambda(
    private val i18n: I18n,
) {
  @Composable
  fun invoke(scope: RowScope) {
    // Only slot 1 of the three-slot table is read here.
    val string = i18n.tr(strings[1])
    Label(string)
  }

  private companion object {
    // Decodes the class's obfuscated string table.
    val strings: Array<String> = run {
      val lookup = { s: String ->
        val xored = s.toCharArray()
        if (xored.size < 2) {
          // A one-character segment gets an extra XOR with 0x3b first.
          xored[0] = (xored[0].toInt() xor 0x3b).toChar()
        }
        xored
      }
      val decode = { key: Int, xored: CharArray ->
        val decoded = CharArray(xored.size)
        for (index in xored.indices) {
          // The effective XOR value for each character is 56 xor the mask for its index mod 7; at
          // index 0 that is 56 xor 123 = 67.
          val mask = when (index % 7) {
            0 -> 123
            1 -> 74
            2 -> 79
            3 -> 7
            4 -> 70
            5 -> 67
            else -> 59
          }
          val c = (xored[index].toInt() xor (key xor mask)).toChar()
          decoded[index] = c
        }
        String(decoded).intern()
      }
      var slot = 0
      var pos = -1
      var len = 28
      val arr = Array(3) { "" }
      val encoded = ""
      val total = encoded.length
      // The first segment is 28 characters long. Each later length is the code of the character
      // right after the previous segment, and that character is skipped before the next read.
      while (true) {
        pos++
        val substring = encoded.substring(pos, pos + len)
        val value = decode(56, lookup(substring))
        arr[slot++] = value
        pos += len
        if (pos >= total) break
        val c = encoded[pos]
        len = c.code
      }
      arr
    }
  }
}
