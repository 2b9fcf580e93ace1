/*
 * Draws the text input for the proxy configuration URL within a row. The input shows the current
 * settings.proxy.configurationUrl and sends each change to ProxyUrlChangeHandler, which saves it
 * in the background. The hint is a translated entry from strings. The companion fills that array
 * once, when the class loads, by splitting a packed text into length-prefixed chunks and decoding
 * each one.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SelfSettings

import org.jetbrains.crystal.Input

import org.xnap.commons.i18n.I18n

internal class ProxyUrlInputContent(
    private val settings: SelfSettings,
    private val i18n: I18n,
    private val settingsManager: SettingsManager
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        controlFlags()?.let {
        }
        // The shown value always comes from the settings object, so a typed change appears here
        // only through that settings value.
        Input(
            value = settings.proxy.configurationUrl,
            onValueChange = ProxyUrlChangeHandler(settingsManager),
            hintContent = i18n.tr(strings[0]),
        )
    }

    companion object {
        private val strings: Array<String>

        init {
            // There are two slots, filled in order through count, so the packed text must yield at
            // most two chunks.
            val result = Array(2) { "" }
            var count = 0
            val packed = ""
            val length = packed.length
            // The first chunk's length is set here. Every later length is read from the char that
            // follows the previous chunk.
            var chunkLength = '\u0011'.code
            var offset = -1
            // the packed text holds the encoded strings, each prefixed by its length
            while (true) {
                // This step skips the length char. With a first chunk of 17 chars, that chunk
                // spans 0 until 17, its successor's length sits at index 17, and that successor
                // begins at index 18.
                offset++
                result[count++] = decodeString(112, decodeChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // The loop stops as soon as a chunk ends at or past the end of the packed text.
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            // strings is assigned once, during class initialization, before invoke can read
            // strings[0].
            strings = result
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask picked by its position
        private fun decodeString(key: Int, chars: CharArray): String {
            // Each char is XORed with key xor mask. For key 112 at index 0, that is 112 xor 43 =
            // 91.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 43
                    1 -> 85
                    2 -> 66
                    3 -> 7
                    4 -> 31
                    5 -> 118
                    else -> 101
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
