/*
 * Shows a radio group of all proxy types except DISABLED, with the given type marked as current. A
 * pick is written back to settings through ProxyTypeSelectHandler. Item labels come from the
 * description map. The fallback text comes from a label table that the companion object fills
 * once, when the class loads, from scrambled strings.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ProxyType

import org.jetbrains.crystal.RadioButtonGroup
import jewel.RadioItem

import org.xnap.commons.i18n.I18n

/**
 * Radio button group content for selecting the proxy type.
 */
internal class ProxyTypeRadioContent(
    private val proxyType: ProxyType,
    private val proxyTypeDescriptions: Map<ProxyType, String>,
    private val i18n: I18n,
    private val settingsManager: SettingsManager,
) {
    /**
     * Built once per instance. Any type missing from the description map gets the translated third
     * label, so all such types show the same text.
     */
    private val radioItems = ProxyType.values()
        .filter { it != ProxyType.DISABLED }
        .map { type ->
            RadioItem(
                content = proxyTypeDescriptions.getOrDefault(type, i18n.tr(labels[2])),
                value = type,
            )
        }

    @Composable
    operator fun invoke(scope: RowScope) {
        RadioButtonGroup(
            items = radioItems,
            currentValue = proxyType,
            onSelect = ProxyTypeSelectHandler(settingsManager),
        )
    }

    private companion object {
        // Strings are stored scrambled and unscrambled once when the class loads.
        val labels: Array<String?> = arrayOfNulls(3)

        /**
         * The first chunk's length is fixed in code. After each chunk, one blob character gives
         * the next chunk's length and is skipped by offset++. Decoding stops once the offset
         * reaches the blob length.
         */
        init {
            val blob = ""
            val length = "".length
            var chunkLength = '2'.code
            var offset = -1
            var index = 0
            while (true) {
                offset++
                labels[index++] = unscramble(72, prepare(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = blob[offset].code
            }
        }

        fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character chunks also get XOR 0x41 before the position masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is combined with the key. Because XOR
                // with the same values twice restores the input, this one routine both scrambles
                // and unscrambles.
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 116
                    2 -> 107
                    3 -> 50
                    4 -> 56
                    5 -> 120
                    else -> 65
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
