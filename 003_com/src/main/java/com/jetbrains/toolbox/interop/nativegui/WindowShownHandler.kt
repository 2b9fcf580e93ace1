/*
 * Runs when the window is shown: it logs a fixed message, posts a WINDOW_SHOWN update event and
 * then asks the action facade to report performance. The log text is slot 1 of a two-slot table
 * decoded once at class load. It uses the same section-splitting and XOR scheme as the other
 * handlers in this package.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ActionFacade
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UpdateReason
import org.tinylog.a.W7

internal class WindowShownHandler(private val updateManager : UpdateManager, private val actionFacade : ActionFacade) : Function1<Unit, Unit> {

    override operator fun invoke(unit : Unit) = onWindowShown(unit)

    fun onWindowShown(unit : Unit) {
        W7.i.b(strings[1])
        updateManager.postEvent(UpdateReason.WINDOW_SHOWN)
        actionFacade.reportPerformance()
    }

    companion object {
        @JvmStatic
        private val strings = Array(2) { "" }.also {
            // The first section is 2 characters long, and each further section's length is read
            // from the character just before it.
            unpack("", 2, 19, it, 0)
        }

        // Splits a packed string into length-prefixed sections and decodes each into consecutive slots
        @JvmStatic
        private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
            var slot = start
            var offset = 0
            var length = firstLength
            while (true) {
                target[slot++] = decodeString(key, decodeChars(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) return slot
                length = packed[offset].code
                offset++
            }
        }

        // a single-character section has its only character flipped with a fixed mask
        @JvmStatic
        private fun decodeChars(value: String): CharArray {
            return value.toCharArray().apply {
                    // Only a one-character section gets this extra flip, and it is applied before
                    // decodeString's per-position XOR.
                    if (size < 2) this[0]= (this[0].code `xor` 45).toChar()
                }
        }

        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            return String(chars.apply {
                        (0 until size).forEach { index ->
                            this[index] = (this[index].code `xor` (key `xor` when(index % 7) {
                                1 -> 45;
                                3 -> 82;
                                6 -> 45;
                                2 -> 4;
                                0 -> 21;
                                5 -> 38;
                                4 -> 63;
                                else -> 45
                            })).toChar()
                        }
                    }).intern()
        }
    }
}
