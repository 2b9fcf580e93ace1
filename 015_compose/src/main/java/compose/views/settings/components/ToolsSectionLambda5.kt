/*
 * Builds one block of a settings section as a composable body that runs inside a column. It first
 * shows a description, with the text picked by whether settings.channelHistory is above 1. It then
 * reads disk usage from the LocalDiskUsage composition local. For old builds and for the download
 * cache, each with a positive byte count, it shows the formatted size and a nested composable
 * entry. All text comes from a string table the companion object builds once.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.i18n.tra

import compose.components.form.DescriptionEntry

import kotlin.Pair
import kotlin.jvm.internal.Lambda

import org.xnap.commons.i18n.I18n

internal class ToolsSectionLambda5 constructor(
    val settings: SelfSettings,
    val i18n: I18n,
    val applicationManager: ApplicationManager
) : Lambda<Unit>(3), Function3<ColumnScope, Composer?, Int, Unit> {

    @Composable
    override operator fun invoke(
        colScope: ColumnScope,
        composer: Composer?,
        num: Int
    ) {
        // Infix operators bind tighter than != here, so this reads ((num and 81) xor 16) != 0. For
        // example, num = 16 gives 16 xor 16 = 0, and the body is then skipped only if the composer
        // also reports skipping.
        if (num and 81 xor 16 != 0 || !composer!!.skipping) {

            // Both branches build a pair array and spread it into tra as extra arguments. Only the
            // string indexes differ between them.
            val string = if (settings.channelHistory > 1) {
                tra(
                    i18n, strings[2], *arrayOf<Pair<String, Any?>>(
                        strings[1] to strings[3],
                    )
                )
            } else {
                tra(
                    i18n, strings[6], *arrayOf<Pair<String, Any?>>(
                        strings[10] to strings[11],
                    )
                )
            }

            DescriptionEntry(string, composer, 0)

            // The source markers wrap the composition-local read. The cast below throws
            // ClassCastException if the provided value is not an ApplicationDiskUsage.
            sourceInformationMarkerStart(composer!!, 103361330, strings[7])
            val consumed = composer.consume(LocalDiskUsage)
            sourceInformationMarkerEnd(composer)
            val applicationDiskUsage = consumed as ApplicationDiskUsage
            // The flow is collected as Compose state, so each new disk-usage value recomposes this
            // block and re-evaluates both size checks.
            val diskUsage by collectAsState(applicationDiskUsage.diskUsage, null, composer, 8, 1)
            if (diskUsage.oldBuildsBytes > 0) {
                // Each branch opens its own replaceable group with a distinct key. The empty else
                // group keeps the slot table balanced when the branch taken changes between
                // recompositions.
                composer.startReplaceableGroup(448976118)
                // humanFileSize is called with 1 as its second argument, and the resulting size
                // string fills the message pattern.
                val str = i18n.tr(strings[8], humanFileSize(diskUsage.oldBuildsBytes, 1))
                DescriptionEntry(str, composer, 0)
                // The nested entry is wrapped in composableLambda with a fixed key and tracking
                // on. It receives i18n and applicationManager for its own content.
                DescriptionEntry(
                    composableLambda(
                        composer, -819894022, true,
                        ToolsSectionLambda4(
                            i18n,
                            applicationManager
                        )
                    ), composer, 6
                )
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(448976815)
                composer.endReplaceableGroup()
            }

            // The same pattern as the old-builds block, but the nested entry gets
            // applicationDiskUsage instead of applicationManager.
            if (diskUsage.downloadCacheBytes > 0L) {
                composer.startReplaceableGroup(448976868)
                val string2: String =
                    i18n.tr(strings[5], humanFileSize(diskUsage.downloadCacheBytes, 1))
                DescriptionEntry(string2, composer, 0)
                DescriptionEntry(
                    composableLambda(
                        composer, -819890189, true,
                        LellambLambda1(
                            i18n,
                            applicationDiskUsage
                        )
                    ), composer, 6
                )
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(448977601)
                composer.endReplaceableGroup()
            }

            return
        }

        // This is reached only when the skip test fails, and it reuses the previously composed
        // output.
        composer.skipToGroupEnd()
    }

    companion object {
        /**
         * The table is filled once, when the companion object is initialized, and shared by every
         * invocation.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(12)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 'j'.code
            var index = -1
            var key = 34
            var secondBlock = false
            // Each pass reads a chunk whose length came from the preceding character, decodes it
            // into the next slot, and then reads the next length. When a block runs out, the loop
            // switches once to the second block with key 100 and first length 7, then stops.
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                result[count++] = decode(key, toChars(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = '\u0007'.code
                index = -1
                key = 100
                secondBlock = true
            }
            return result as Array<String>
        }

        /**
         * Only one-character chunks get an extra XOR with 0x43 before the shared decoding.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask that cycles every 7 positions, and the
         * result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 42
                    1 -> 48
                    2 -> 97
                    3 -> 73
                    4 -> 33
                    5 -> 57
                    else -> 67
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
