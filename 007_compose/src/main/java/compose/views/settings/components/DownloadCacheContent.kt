/*
 * Renders a settings row with a link that resets the download cache, the cache's current size and
 * a help popup, taking its labels from a companion table built when the class loads. The invoke
 * operator reads diskUsage on each composition, so the size text follows changes to that state.
 * The reset action gets diskSize and removingState, which it shares with the caller. decodeBlock
 * fills the table by splitting each encoded block into chunks and running each one through prepare
 * and then decode.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.datamodel.DiskUsage

import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.ContextHelp

import org.jetbrains.crystal.geometry.unit

import org.xnap.commons.i18n.I18n

internal class DownloadCacheContent(
    private val i18n: I18n,
    private val diskUsage: State<DiskUsage>,
    private val diskSize: ApplicationDiskUsage,
    private val removingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = with(scope) {
        Row(
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // The link label is translated through i18n, while the help title below is passed as
            // it is stored.
            LinkButton(text = i18n.tr(strings[2]),
                action = ResetDiskCacheAction(diskSize, removingState))
            Spacer(Modifier.width(0.75.unit))
            SecondaryText(diskUsage.value.downloadCacheBytes.humanFileSize(1))
            Spacer(Modifier.width(1.unit))
            ContextHelp(
                title = strings[1],
                content = { ContextHelpContent(i18n = i18n) }
            )
        }
    }

    companion object {
        // Strings are kept encoded and decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        val strings: Array<String> = run {
            val result = arrayOfNulls<String>(9)
            val count = decodeBlock("", 15, 54, result, 0)
            // The second block writes into the slots after the first block's chunks, starting at
            // the count the first call returned.
            decodeBlock("", 31, 62, result, count)
            result as Array<String>
        }

        // Each chunk after the first is preceded by one char holding its length.
        private fun decodeBlock(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            // Starting at -1 lets the increment step over each length char, so the first chunk
            // begins at 0; with firstLength 15, a chunk is read from 0 until 15, then data[15]
            // gives the next length and that chunk starts at 16.
            var pos = -1
            while (true) {
                pos++
                out[count++] = decode(key, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) {
                    return count
                }
                chunkLength = data[pos].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A chunk of exactly one char gets an extra xor before decode.
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven chars; index 8 gives 8 % 7 = 1 and so mask 103.
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 103
                    2 -> 127
                    3 -> 41
                    4 -> 122
                    5 -> 64
                    else -> 83
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning returns the pooled instance, so equal strings share one object.
            return String(chars).intern()
        }
    }
}
