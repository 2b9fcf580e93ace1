/*
 * Lays out one settings row: a translated link and a button that share a text baseline, then a
 * second translated link below them. The labels come from a table of strings built once in the
 * companion object by XOR-unmasking chunks of two blobs. Clicks go to handler objects built from
 * the injected statistics, navigation and snackbar managers.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.LinkButton
import com.jetbrains.toolbox.ui.navigation.Navigator
import jewel.Button
import org.jetbrains.crystal.geometry.unit
import org.xnap.commons.i18n.I18n

/**
 * Row content of the internal settings section: a link and a button side by side,
 * followed by a second link below them.
 */
internal class InternalSectionRowContent(
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
    private val snackbarManager: SnackbarManager
) {

    private companion object {
        // Built from two encoded blobs; each chunk's length is stored in the char that follows the previous chunk.
        private val strings: Array<String> = run {
            // Holds 16 slots, filled in blob order: all chunks of the first blob, then all chunks
            // of the second.
            val result = arrayOfNulls<String>(16)
            var count = 0
            var blob = ""
            var length = ""
                .length
            // The first chunk length comes from this constant; each later length is read from the
            // char right after the previous chunk.
            var chunkLength = '\u001c'.code
            // Each blob has its own key, mixed into every per-index mask in decode.
            var key = 95
            var position = -1
            var secondBlob = false
            while (true) {
                // Steps over the length char, so starting at -1 makes the first chunk begin at
                // index 0.
                position++
                result[count++] = decode(key, unmask(blob.substring(position, position + chunkLength)))
                position += chunkLength
                // While the blob has chars left, the char at position gives the next chunk's
                // length.
                if (position < length) {
                    chunkLength = blob[position].code
                    continue
                }
                // Stops only after the second blob is used up.
                if (secondBlob) {
                    break
                }
                // Resets the cursor state for the second blob, with its own first chunk length and
                // key.
                blob = ""
                length = ""
                    .length
                chunkLength = '2'.code
                key = 4
                position = -1
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a chunk of a single char gets this extra XOR with 0x4e before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The masks repeat every seven chars; for example index 9 gives 9 % 7 = 2, so mask
                // 19.
                val mask = when (index % 7) {
                    0 -> 127
                    1 -> 96
                    2 -> 19
                    3 -> 33
                    4 -> 41
                    5 -> 30
                    else -> 78
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal strings share one object.
            return String(chars).intern()
        }
    }

    @Composable
    fun RowScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) lets the first link take the free width, which pushes the button to
                // the row end.
                Row(modifier = Modifier.weight(1f).alignByBaseline(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) { LinkButton(i18n.tr(strings[12]), StatisticsLinkClick(statisticsManager)) }
                Row(modifier = Modifier.alignByBaseline(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // This label is used as is, while both links go through i18n.tr.
                    Button(text = strings[4], onClick = NavigateUpClick(navigator))
                }
            }

            Spacer(Modifier.height(1.unit))

            // This link's handler gets both the statistics and the snackbar manager.
            LinkButton(i18n.tr(strings[9]), SnackbarLinkClick(statisticsManager, snackbarManager))
        }
    }

}
