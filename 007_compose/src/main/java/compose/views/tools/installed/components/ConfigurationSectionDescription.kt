/*
 * Renders a description entry holding a link button whose click has the OS integration manager
 * open the tool's full path. The caption is slot 1 of a string table that the companion decodes
 * once; i18n.tr then translates it.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import org.jetbrains.crystal.LinkButton
import compose.components.form.DescriptionEntry
import org.xnap.commons.i18n.I18n

/**
 * Description component for the configuration section.
 */
class ConfigurationSectionDescription(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
) {
    private companion object LinkButtonStrings {
        val strings = decodeStrings("", 16, 3)
    }

    /**
     * As a member extension on ColumnScope, this can be called only where both this instance and a
     * ColumnScope receiver are in scope.
     */
    @Composable
    operator fun ColumnScope.invoke() = DescriptionEntry {
        LinkButton(
            i18n.tr(LinkButtonStrings.strings[1]),
            {
                // The lambda reads the path when the button is clicked, not when it is composed.
                osIntegration.openPath(tool.fullPath)
            }
        )
    }
}

private const val DECODE_KEY = 55
private const val SHORT_MASK = 0x1a
private val XOR_TABLE = intArrayOf(66, 29, 93, 50, 119, 87, 26)

// Splits the packed text into length-prefixed chunks and XOR-decodes each one.
private fun decodeStrings(packed: String, firstLength: Int, count: Int): Array<String> {
    val result = arrayOfNulls<String>(count)
    var slot = 0
    var length = firstLength
    // Starting at -1 lets the first increment land on 0. Later increments step over each length
    // character, so with firstLength 16 the first chunk is 0..15, packed[16] gives the next
    // length, and that chunk starts at 17.
    var offset = -1
    while (true) {
        offset++
        result[slot++] = xorDecode(DECODE_KEY, unmaskShort(packed.substring(offset, offset + length)))
        offset += length
        if (offset >= packed.length) {
            break
        }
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
        // Each character is xored with the key combined with a table entry, and the table index
        // wraps every 7 positions.
        chars[index] = (chars[index].code xor (key xor XOR_TABLE[index % 7])).toChar()
    }
    return String(chars).intern()
}
