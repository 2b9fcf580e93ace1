/*
 * On invocation it logs the third entry of its string table through VX.j.b. It then calls
 * requestUpdate with FeedEvent.WINDOW_SHOWN on windowEvents, and finally reportPerformanceStart on
 * windowHandle. Unlike the sibling lambdas, invoke is not an operator, so callers must name it,
 * and it ignores its Unit argument. The three-entry table is decoded once, at class
 * initialization.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Authenticator
import com.jetbrains.toolbox.FeedEvent
import org.tinylog.b.VX

internal class WindowShownLambda(private val windowEvents: ApplicationManager, private val windowHandle: Authenticator) {
    suspend fun invoke(unit: Unit) {
        // Index 2 is the third and last slot of the table built below.
        VX.j.b(messages[2])
        windowEvents.requestUpdate(FeedEvent.WINDOW_SHOWN)
        windowHandle.reportPerformanceStart()
    }
    companion object {
        // Encoded string table: parts are split by length-prefix characters, then unmasked per character
        private val messages: Array<String> = run {
            // Sized to three so that the index 2 read in invoke stays in range. The sibling
            // lambdas use two slots.
            val decoded = Array(3) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var partLength = '\n'.code
            var position = -1
            while (true) {
                position++
                decoded[count++] = decodeChars(120, maskedChars(encoded.substring(position, position + partLength)))
                position += partLength
                if (position >= length) {
                    break
                }
                partLength = encoded[position].code
            }
            decoded
        }

        private fun maskedChars(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            return chars
        }

        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val extra = when (index % 7) {
                    0 -> 91
                    1 -> 16
                    2 -> 51
                    3 -> 107
                    4 -> 75
                    5 -> 81
                    else -> 66
                }
                // Seed 120 at index 0 gives 120 xor 91 = 35, and index 7 reuses that key.
                val key = seed xor extra
                chars[index] = (chars[index].code xor key).toChar()
            }
            return String(chars).intern()
        }
    }
}
