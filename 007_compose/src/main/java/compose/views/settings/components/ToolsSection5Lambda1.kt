/*
 * Renders the old-builds row body from two remembered flags: one opens a confirmation dialog, and
 * the other picks which of two fading views fills the row. The MutableState objects themselves,
 * not their values, go to ToolsSection5Lambda1Action and ToolsSection5Lambda1Part2, so those can
 * change the flags this composable reads. Dialog texts come from a companion string table, built
 * once with the class and passed through i18n.tr.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.DiskUsage

import org.jetbrains.crystal.geometry.unit

import org.xnap.commons.i18n.I18n

internal class ToolsSection5Lambda1(
    private val i18n: I18n,
    private val applicationManager: ApplicationManager,
    private val diskUsage: State<DiskUsage>,
) : @Composable (RowScope.() -> Unit) {
    companion object {
        // Builds the masked string table from its two parts
        private val strings: Array<String?> = run {
            // Fifteen slots, filled in order as count advances once per decoded chunk.
            val table = arrayOfNulls<String>(15)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 28
            var index = -1
            var key = 107
            var lastPart = false
            while (true) {
                // Skips the length character that precedes each chunk; starting at -1 makes the
                // first chunk begin at 0.
                index++
                table[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    // The character right after a chunk holds the next chunk's length as its char
                    // code.
                    chunk = data[index].code
                } else if (lastPart) {
                    break
                } else {
                    // the second part is read with its own key
                    data = ""
                    length = data.length
                    chunk = 6
                    index = -1
                    key = 66
                    lastPart = true
                }
            }
            table
        }

        /**
         * Only a one-character chunk gets an extra XOR with 0x28 before the shared decode; longer
         * chunks pass through unchanged.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask cycles with position modulo 7 and is combined with the part's key, so
                // position 9 uses mask 32 because 9 % 7 = 2.
                val mask = when (position % 7) {
                    0 -> 91
                    1 -> 64
                    2 -> 32
                    3 -> 68
                    4 -> 12
                    5 -> 120
                    else -> 40
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // Interning lets identical decoded entries share one String instance.
            return String(chars).intern()
        }
    }

    @Composable
    override fun invoke(scope: RowScope) {
        // remember keeps both flags across recompositions; both start false, so no dialog shows
        // and Part2 is the visible view.
        val showDialogInitRuntime = remember { mutableStateOf(false) }
        var showDialog by showDialogInitRuntime
        val showConfirmDialogInitRuntime = remember { mutableStateOf(false) }
        var showConfirmDialog by showConfirmDialogInitRuntime
        if (showConfirmDialog) {
            compose.components.Dialog(
                title = i18n.tr(strings[1]),
                message = i18n.tr(strings[2]),
                onConfirm = ToolsSection5Lambda1Action(
                    applicationManager,
                    showConfirmDialogInitRuntime,
                    showDialogInitRuntime
                ),
                confirmText = i18n.tr(strings[11]),
                cancelText = i18n.tr(strings[13]),
                onCloseRequest = { showConfirmDialog = false }
            )
        }

        // The two fading views share one CenterStart box and have opposite visible flags, so one
        // fades out as the other fades in; heightIn keeps at least 3 units of height.
        Box(
            modifier = Modifier.heightIn(min = 3.unit),
            contentAlignment = Alignment.CenterStart
        ) {
            compose.components.decorations.FadeInOut(
                visible = showDialog,
                content = ToolsSection5Lambda1Part1(i18n)
            )
            compose.components.decorations.FadeInOut(
                visible = !showDialog,
                content = ToolsSection5Lambda1Part2(i18n, showConfirmDialogInitRuntime, diskUsage)
            )
        }
    }
}
