/*
 * Logs the application's display name at debug level after a fixed prefix, then stores that
 * application in the shared confirmation state. ClearConfirmDeleteAction resets the same kind of
 * state to null, so the state stays non-null only between these two actions. The prefix is
 * computed once, when the companion initializes, through toKeyedChars and then decode with seed
 * 87.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import org.tinylog.kotlin.Logger

internal class ConfirmDeleteLeftoverDirectoryAction(
    private val application: LeftoverIDEDirectoryInfo.Companion.Application,
    private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>
) : () -> Unit {

    companion object {
        private val debugPrefix = decode(87, toKeyedChars(""))

        // Single-character texts get an extra fixed mask before decoding.
        private fun toKeyedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        // Reverses the per-position XOR masking of a stored text.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 49
                    1 -> 64
                    2 -> 17
                    3 -> 29
                    4 -> 107
                    5 -> 55
                    else -> 55
                }
                // For index 4, 4 % 7 = 4 picks 107, so the mask is 87 xor 107 = 60.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        Logger.debug(debugPrefix + application.displayName)
        // Overwrites any application already pending, so only the most recent one waits for
        // confirmation.
        confirmDeleteState.value = application
    }
}
