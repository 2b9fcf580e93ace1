/*
 * A no-argument function object that logs a message, records a window-deactivation event with the
 * statistics manager and then sets windowShown to false in the shared UI state. The log text is
 * built once, when the companion object initialises, by unmasking a literal and XOR-decrypting it
 * with seed 48.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import org.tinylog.kotlin.Logger

internal class WindowDeactivateAction(
    private val statisticsManager: StatisticsManagerImpl,
    private val uiGlobalState: UIGlobalState
) : () -> Unit {

    override fun invoke() {
        Logger.info(deactivateLogMessage)

        // The event is recorded before the shared flag is cleared.
        statisticsManager.event_deactivateToolboxWindow()
        uiGlobalState.windowShown = false
    }

    companion object {
        private val deactivateLogMessage = decrypt(48, unmask(""))

        // Flips the single character of a one-character literal before decryption
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        // XORs every character with the seed and a key cycling over seven values
        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 62
                    2 -> 109
                    3 -> 42
                    4 -> 60
                    5 -> 31
                    else -> 121
                }
                // Each character is XORed with seed xor mask; for seed 48 at index 0 the combined
                // key is 48 xor 19 = 35. Because XOR undoes itself, applying the same step twice
                // restores the input.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
