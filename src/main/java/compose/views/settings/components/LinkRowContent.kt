/*
 * Shows a link button whose click calls OpenSystemProxyAction, which asks the OS integration
 * manager to open the system proxy settings. The button text is the translated third entry of a
 * label table. The companion decodes that table once, when the class loads, with the same chunk
 * scheme as ProxyTypeRadioContent but its own first length, key and masks.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.OSIntegrationManager

import org.jetbrains.crystal.LinkButton

import org.xnap.commons.i18n.I18n

/**
 * Content for the [Row] containing the link to system proxy settings.
 */
internal class LinkRowContent(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A new action object is made on each composition. It holds only the OS integration
        // manager.
        LinkButton(
            text = i18n.tr(linkLabels[2]),
            onClick = OpenSystemProxyAction(osIntegration),
        )
    }

    private companion object {
        // Strings are stored scrambled and unscrambled once when the class loads.
        val linkLabels: Array<String?> = arrayOfNulls(3)

        init {
            val blob = ""
            val length = "".length
            var chunkLength = '\u000b'.code
            var offset = -1
            var index = 0
            while (true) {
                offset++
                linkLabels[index++] = unscramble(17, prepare(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = blob[offset].code
            }
        }

        fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character chunks also get XOR 0x55 before the position masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Key 17 is combined with the mask for each position, and the masks repeat every
                // seven characters.
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 43
                    2 -> 88
                    3 -> 49
                    4 -> 89
                    5 -> 73
                    else -> 85
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
