/*
 * Logs a fixed debug message and sets the shared delete-all confirmation flag to false. This is
 * the same reset DeleteAllLeftoverDirectoriesAction performs, but without deleting anything. The
 * message is computed once, when the companion initializes, through toKeyedChars and then decode
 * with seed 39.
 */
package compose.views

import androidx.compose.runtime.MutableState
import org.tinylog.kotlin.Logger

internal class CancelDeleteAllAction(
    private val confirmDeleteAllState: MutableState<Boolean>
) : () -> Unit {
    companion object {
        private val debugMessage = decode(39, toKeyedChars(""))

        // Single-character texts get an extra fixed mask before decoding.
        private fun toKeyedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        // Reverses the per-position XOR masking of a stored text.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 91
                    1 -> 20
                    2 -> 60
                    3 -> 41
                    4 -> 73
                    5 -> 33
                    else -> 35
                }
                // For index 0, 0 % 7 = 0 picks 91, so the mask is 39 xor 91 = 124.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        Logger.debug(debugMessage)
        confirmDeleteAllState.value = false
    }
}
