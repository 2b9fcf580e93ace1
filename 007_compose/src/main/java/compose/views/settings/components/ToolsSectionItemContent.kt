/*
 * Renders a row with a link button that opens a dialog and, beside it, the old-builds size
 * formatted by humanFileSize. The button label is looked up through I18n from a string table that
 * is built once when the companion loads. The button sets the shared dialog flag to true, and the
 * size text reads the disk-usage state, so the row recomposes when that state changes.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.humanFileSize
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.xnap.commons.i18n.I18n

private class ToolsSectionItemContent(
    private val i18n: I18n,
    private val dialogState: MutableState<Boolean>,
    private val diskUsage: State<DiskUsage>
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            val s: String = i18n.tr(decodedStrings[3])
            // Keyed on dialogState, so the same click lambda is reused across recompositions until
            // the state object itself changes.
            LinkButton(s, remember(dialogState) { { dialogState.value = true } })
            Spacer(Modifier.width(0.75.unit))
            SecondaryText(humanFileSize(diskUsage.value.oldBuildsBytes, 1))
        }
    }

    companion object {
        /**
         * Entry 3 of this table is the button label used above.
         */
        private val decodedStrings: Array<String> = buildDecodedStrings()

        // The encoded table is split into two parts, each decoded with its own key.
        private fun buildDecodedStrings(): Array<String> {
            val ss = arrayOfNulls<String>(9)
            var i = 0
            val parts = arrayOf("", "")
            // Character codes giving the length of each part's first entry; later entries take
            // their length from their own prefix character.
            val firstLengths = intArrayOf('\u001c'.code, '('.code)
            val keys = intArrayOf(1, 86)
            for (part in parts.indices) {
                val str = parts[part]
                val length = str.length
                var c = firstLengths[part]
                var j = -1
                while (true) {
                    // Starting j at -1 puts the first entry at index 0, and each later increment
                    // skips the length prefix.
                    j++
                    ss[i++] = decode(keys[part], prepare(str.substring(j, j + c)))
                    j += c
                    if (j >= length) break
                    // Each following entry is prefixed by its length.
                    c = str[j].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return ss as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val cArr = s.toCharArray()
            // A one-character entry gets an extra XOR with 3 before it is decoded.
            if (cArr.size < 2) {
                cArr[0] = (cArr[0].code xor 3).toChar()
            }
            return cArr
        }

        private fun decode(key: Int, cArr: CharArray): String {
            val length: Int = cArr.size
            var i3 = 0
            while (i3 < length) {
                // The mask cycles with index mod 7: index 8 uses 47, so with key 86 the character
                // is XORed with 121.
                cArr[i3] = (cArr[i3].code xor (key xor when (i3 % 7) {
                    0 -> 86
                    1 -> 47
                    2 -> 25
                    3 -> 61
                    4 -> 4
                    5 -> 95
                    else -> 3
                })).toChar()
                i3++
            }
            // Interning returns the pooled instance, so equal entries share one string object.
            return String(cArr).intern()
        }
    }
}
