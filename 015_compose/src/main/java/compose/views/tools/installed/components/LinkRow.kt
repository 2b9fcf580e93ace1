/*
 * Shows a link button inside a row, labelled with translated text from a three-slot table.
 * Clicking it runs an OpenLinkAction built from the OS integration manager and the tool entry. The
 * companion object decodes the table once, at class load and before any composition can read it,
 * with the same length-prefixed XOR scheme used by the other rows.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import org.jetbrains.crystal.LinkButton
import org.xnap.commons.i18n.I18n

internal class LinkRow(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
    private val tool: ApplicationManagerModelLocalEntryModel
) {
    /**
     * Being declared on RowScope, invoke can only be called from inside a Row's content lambda.
     */
    @Composable operator fun RowScope.invoke() {
        LinkButton(i18n.tr(strings[1]), OpenLinkAction(osIntegration, tool))
    }
    private companion object {
        val strings = arrayOfNulls<String>(3)
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var i = 0
            while (i < length) {
                // The mask cycles through seven values by i % 7 and is combined with key. Changing
                // either the table or the key alters every decoded label.
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 27
                    1 -> 88
                    2 -> 105
                    3 -> 52
                    4 -> 108
                    5 -> 62
                    else -> 23
                })).toChar()
                i += 1
            }
            return chars.concatToString().intern()
        }
        private fun String.decodeChars() = this.toCharArray().let {
            // A single-character piece gets a second XOR with the last mask value before
            // decodeString is applied.
            if (it.size < 2) {
                it[0] = (it[0].code xor 23).toChar()
            }
            it
        }
        // Each entry of the source is preceded by its length; the first length is given separately.
        init {
            val source = ""
            var count = 0
            var index = -1
            var length = '\u0010'.code
            while (true) {
                // Every piece runs from index to index + length. The char right after it gives the
                // next piece's length, and the loop stops once index reaches the end of the
                // source.
                index++
                strings[count++] = decodeString(33, source.substring(index, index + length).decodeChars())
                index += length
                if (index >= source.length) break
                length = source[index].code
            }
        }
    }
}
