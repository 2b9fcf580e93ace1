/*
 * Renders the proxy host and port inputs side by side in a row. Both values come from the shared
 * settings State, and edits go to change handlers built on the settings manager. Because
 * settings.value is read during composition, a settings update recomposes both inputs with the new
 * values.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SelfSettings
import org.jetbrains.crystal.Input
import org.xnap.commons.i18n.I18n

internal class ProxyFieldInputsLambda(
    private val i18n: I18n,
    private val settingsManager: SettingsManager,
    private val settings: State<SelfSettings>,
) {
  @Composable
  fun invoke(scope: RowScope) {
    // Modifier.weight is a RowScope extension, so the body runs with the caller's row as receiver.
    // The weights 0.75, 0.05 and 0.2 add up to 1, splitting the row's width among host, gap and
    // port.
    with(scope) {
      Input(
        text = settings.value.proxy.host,
        modifier = Modifier.weight(0.75f),
        onChange = ProxyHostChange(settingsManager),
        hint = i18n.tr(strings[1]),
      )
      Spacer(
        Modifier.weight(0.05f)
      )

      val port = settings.value.proxy.port

      Input(
        text = if (port!=0) port.toString() else "",
        modifier = Modifier.weight(0.2f),
        onChange = ProxyPortChange(settingsManager),
        hint = i18n.tr(strings[2])
      )
    }
  }

  private companion object {
    // Decodes the class's obfuscated string table.
    private val strings: Array<String> = run {
      val lookup = { s: String ->
        val xored = s.toCharArray()
        if (xored.size < 2) {
          // A one-character segment gets an extra XOR with 0x30 before the positional decode.
          xored[0] = (xored[0].toInt() xor 0x30).toChar()
        }
        xored
      }
      val decode = { key: Int, xored: CharArray ->
        val decoded = CharArray(xored.size)
        for (index in xored.indices) {
          // Each character is XORed with the key combined with a mask chosen by its index mod 7.
          // For example, index 8 gives 8 % 7 = 1, mask 121, and 4 xor 121 = 125.
          val mask = when (index % 7) {
            0 -> 119
            1 -> 121
            2 -> 63
            3 -> 121
            4 -> 117
            5 -> 104
            else -> 48
          }
          val c = (xored[index].toInt() xor (key xor mask)).toChar()
          decoded[index] = c
        }
        String(decoded).intern()
      }
      var slot = 0
      var pos = -1
      var len = 11
      val arr = Array(3) { "" }
      val encoded = ""
      val total = encoded.length
      // The first segment is 11 characters long. After each segment, the code of the next
      // character gives the following segment's length, and that length character is skipped
      // before reading resumes.
      while (true) {
        pos++
        val substring = encoded.substring(pos, pos + len)
        val value = decode(4, lookup(substring))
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
