/*
 * Shows an editable text field for a tool's custom name inside a Compose row, and saves every
 * change to that tool's channel settings. The field reads its value from the tool's current
 * settings. Each edit starts a coroutine on the application manager, which writes the updated
 * settings for the tool's application type and channel. The field label is looked up through I18n
 * using an entry from a string table that the companion object builds once, when the class loads.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import org.jetbrains.crystal.Input
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

/**
 * Implementing the Composable RowScope function type lets an instance be passed straight in as a
 * row's content; the RowScope argument p1 is not used.
 */
class ConfigurationSectionInput(
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // The value is read from tool.settings on each recomposition, so the field shows whatever
        // is held there.
        Input(
            value = tool.settings?.customName ?: "",
            onValueChange = { customName ->
                applicationManager.launch {
                    // A save is started on every value change; copy keeps the other fields of
                    // existing settings, and a fresh ChannelSettings carrying only the name is
                    // used when the tool has none.
                    applicationManager.saveChannelSettings(
                        tool.feedItem.applicationType,
                        tool.channelId,
                        tool.settings?.copy(customName = customName) ?: ChannelSettings(customName = customName),
                    )
                }
            },
            label = i18n.tr(STRINGS[1]),
        )
    }

    private companion object {
        // Encoded string table, split into length-prefixed chunks and decoded on class load
        private val STRINGS: Array<String> = run {
            val packed = ""
            val table = arrayOfNulls<String>(2)
            var count = 0
            // The first chunk's length is fixed; each later length is the code of the character
            // just before that chunk.
            var chunkLength = 11
            var index = -1
            while (true) {
                // Starting at -1 and incrementing first steps past the length character, so the
                // first chunk begins at 0.
                index++
                table[count++] = decode(23, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) {
                    break
                }
                chunkLength = packed[index].code
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra XOR with 0xd before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask chosen by its position mod 7; for example,
         * position 8 gives 8 % 7 = 1, mask 71, and 23 xor 71 = 80.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 61
                    1 -> 71
                    2 -> 107
                    3 -> 63
                    4 -> 111
                    5 -> 101
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
