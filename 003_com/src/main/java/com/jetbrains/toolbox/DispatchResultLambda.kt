/*
 * Handles a possibly null item list. If the list is present, it goes with the session to the
 * wrapped callback; on both branches the session is removed afterwards. The error reporter shows
 * one fixed message when the list is null. It shows the same message when the list was present but
 * the AnalysisResult buffer, read at the start, was null.
 */
package com.jetbrains.toolbox

internal class DispatchResultLambda(
    private val manager: ActionManager,
    private val callback: (ItemList, ActionSession) -> Unit,
    private val session: ActionSession
) : (ItemList?) -> Unit {

    override fun invoke(configLines: ItemList?) {
        dispatchResult(configLines)
    }

    fun dispatchResult(configLines: ItemList?) {
        // The buffer is read before the callback runs, so a buffer set during the callback does
        // not suppress the message.
        val buffer = AnalysisResult.getBuffer()
        if (configLines != null) {
            callback(configLines, session)
            if (buffer == null) {
                manager.errorReporter.showError(nullMessage)
            }
        } else {
            manager.errorReporter.showError(nullMessage)
        }
        // Reached on both branches, so the session is removed whether or not a list arrived.
        session.remove()
    }

    companion object {
        /**
         * Built once when the class loads, using key 10.
         */
        private val nullMessage = decode(10, toChars(""))

        // Reverses the single-character masking of the obfuscated string.
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character input gets the extra XOR with 0x20.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with key xor mask, and the mask cycles every 7 indices;
                // for key 10 at index 0 that is 10 xor 7 = 13.
                val mask = when (index % 7) {
                    0 -> 7
                    1 -> 30
                    2 -> 86
                    3 -> 127
                    4 -> 47
                    5 -> 28
                    else -> 32
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
