/*
 * Deletes every listed leftover IDE directory in one step. It records an analytics event, logs all
 * the paths and starts the removal in the background. It then closes the delete-all confirmation
 * by setting the shared flag to false. Its three log and event texts are unpacked once into an
 * array when the companion initializes.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class DeleteAllLeftoverDirectoriesAction(
    private val statisticsManager: StatisticsManager,
    private val leftoverIDEDirectoryInfos: List<LeftoverIDEDirectoryInfo>,
    private val diskUsageManager: ApplicationDiskUsage,
    private val confirmDeleteAllState: MutableState<Boolean>
) : () -> Unit {
    companion object {
        // The packed text holds each entry prefixed by its length character.
        @Suppress("UNCHECKED_CAST")
        private val logMessages: Array<String> = run {
            val messages = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            // The first entry has no length prefix, so its length of 34 comes from this seed
            // value.
            var chunkLength = '"'.code
            var start = -1
            while (true) {
                // Skips the length character, and on the first pass moves start from -1 to 0. The
                // first entry spans indices 0 to 33, index 34 holds the next length, and the next
                // entry starts at 35.
                start++
                messages[count++] = decode(122, toKeyedChars(packed.substring(start, start + chunkLength)))
                start += chunkLength
                // The loop ends once the cursor reaches the end of the packed text, so the
                // prefixes decide how many of the three slots are filled.
                if (start >= length) {
                    break
                }
                chunkLength = packed[start].code
            }
            messages as Array<String>
        }

        // Single-character texts get an extra fixed mask before decoding.
        private fun toKeyedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        // Reverses the per-position XOR masking of a stored text.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 33
                    1 -> 12
                    2 -> 109
                    3 -> 53
                    4 -> 28
                    5 -> 66
                    else -> 92
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        // Counts the delete for the leftover-directories counter as a mouse-generated action, with
        // the third text flagged true, before any logging or deletion.
        statisticsManager.event(
            Counters.UI.LeftoverIDEDirectories, EventAction.Delete + EventGenerator.Mouse + EventData(
                logMessages[2] to true
            )
        )
        // The first text leads, and the second text separates the absolute paths.
        Logger.info(logMessages[0] + leftoverIDEDirectoryInfos.joinToString(logMessages[1]) { it.directory.absolutePath })
        (diskUsageManager as CoroutineScope).launch {
            diskUsageManager.removeLeftoverIDEDirs(leftoverIDEDirectoryInfos)
        }
        // The confirmation closes at once, possibly before the launched removal has finished.
        confirmDeleteAllState.value = false
    }
}
