/*
 * Renders a copy-to-clipboard button for the tool's full path. It is labelled with the first of
 * two strings that the companion decodes once; i18n.tr translates that label. Because these
 * helpers and constants are private, they stay local to this file and do not clash with the same
 * names in the other files.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import org.xnap.commons.i18n.I18n

/**
 * Path copy button component for the configuration section.
 */
class ConfigurationSectionPathCopy(
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val i18n: I18n
) {
    companion object {
        /**
         * With firstLength 22 and count 2, the first chunk is characters 0..21, and the character
         * at 22 holds the second chunk's length.
         */
        private val strings = decodeStrings("", 22, 2)
    }

    @Composable
    operator fun invoke() = CopyToClipboardButton(
        tool.fullPath,
        i18n.tr(strings[0])
    )

}

private const val DECODE_KEY = 107
private const val SHORT_MASK = 0x29
private val XOR_TABLE = intArrayOf(47, 8, 121, 8, 45, 14, 41)

// Splits the packed text into length-prefixed chunks and XOR-decodes each one.
private fun decodeStrings(packed: String, firstLength: Int, count: Int): Array<String> {
    val result = arrayOfNulls<String>(count)
    var slot = 0
    var length = firstLength
    var offset = -1
    while (true) {
        offset++
        result[slot++] = xorDecode(DECODE_KEY, unmaskShort(packed.substring(offset, offset + length)))
        offset += length
        if (offset >= packed.length) {
            break
        }
        // The length prefix is read as a character code, so a later chunk can be at most 65535
        // characters long.
        length = packed[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun unmaskShort(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor SHORT_MASK).toChar()
    }
    return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor XOR_TABLE[index % 7])).toChar()
    }
    // intern returns the JVM's canonical instance for equal strings.
    return String(chars).intern()
}
