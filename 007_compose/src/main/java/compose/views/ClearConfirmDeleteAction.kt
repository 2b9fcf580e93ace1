/*
 * Logs the application's display name at debug level after a fixed prefix, then sets the shared
 * Compose state that holds the application awaiting deletion confirmation to null. The prefix is
 * built once, when the companion is first initialized, by passing a stored text through
 * toKeyedChars and then decode with seed 83. The reset undoes what
 * ConfirmDeleteLeftoverDirectoryAction writes into the same kind of state.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import org.tinylog.kotlin.Logger

internal class ClearConfirmDeleteAction(
    private val application: LeftoverIDEDirectoryInfo.Companion.Application,
    private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>
) : () -> Unit {

    companion object {
        private val debugMessagePrefix = decode(83, toKeyedChars(""))

        // Single-character texts get an extra fixed mask before decoding.
        private fun toKeyedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        // Reverses the per-position XOR masking of a stored text.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 24
                    1 -> 87
                    2 -> 125
                    3 -> 37
                    4 -> 72
                    5 -> 46
                    else -> 52
                }
                // Each position is XORed with seed xor its key. For index 9, 9 % 7 = 2 picks 125,
                // so the mask is 83 xor 125 = 46.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            // intern returns the pooled instance, so equal results share one String object.
            return String(chars).intern()
        }
    }

    override fun invoke() {
        Logger.debug(debugMessagePrefix + application.displayName)
        // Compose recomposes readers of this state when it is written, so any view that depends on
        // the pending application updates.
        confirmDeleteState.value = null
    }
}
