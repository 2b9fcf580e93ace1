/*
 * On each window-shown callback, passes the second entry of a static string table to ZVk.Zd.Zd and
 * then dispatches WINDOW_SHOWN; the table is built once, when the companion object initializes.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.ActionEvent
import com.jetbrains.toolbox.UpdateManager
import org.tinylog.Za.ZVk

internal class WindowShownHandler(
    private val preferences: UpdateManager,
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        onShown(p1)
    }

    fun onShown(event: Unit) {
        ZVk.Zd.Zd(decodedStrings[1])
        preferences.dispatch(ActionEvent.WINDOW_SHOWN)
    }

    companion object {
        private val decodedStrings: Array<String?>

        // Unpacks the length-prefixed string table and decodes each entry
        init {
            // The length of each chunk comes from the character just after the previous chunk,
            // except the first length, which is fixed at 2; the result holds at most two entries.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = "".length
            var chunkLength = '\u0002'.code
            var index = -1
            while (true) {
                index++
                val decoded = decode(50, unmask(packed.substring(index, index + chunkLength)))
                result[count++] = decoded
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
            decodedStrings = result
        }

        /**
         * Only single-character chunks get an extra XOR with 0x54; longer chunks are returned as
         * they are.
         */
        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that cycles through seven
         * values by position, and the resulting string is interned.
         */
        private fun decode(
            key: Int,
            chars: CharArray,
        ): String {
            for (position in chars.indices) {
                val mask =
                    when (position % 7) {
                        0 -> 17
                        1 -> 23
                        2 -> 110
                        3 -> 91
                        4 -> 63
                        5 -> 117
                        else -> 84
                    }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
