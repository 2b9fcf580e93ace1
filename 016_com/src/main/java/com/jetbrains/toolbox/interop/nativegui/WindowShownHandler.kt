/*
 * Handles a Unit signal in three ordered steps: it passes decoded constant 0 to W8.i.b, dispatches
 * FeedEvent.WINDOW_SHOWN through the client module, and then asks the reporter to send its
 * performance start event.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ActionReporter
import com.jetbrains.toolbox.ClientModule
import com.jetbrains.toolbox.FeedEvent
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W8

internal class WindowShownHandler(private val client: ClientModule, private val reporter: ActionReporter) :
    Lambda<Unit>(1),
    Function1<Unit, Unit> {

    override fun invoke(unit: Unit) {
        W8.i.b(strings[0])
        client.dispatchAction(FeedEvent.WINDOW_SHOWN)
        reporter.sendPerformanceStartEvent()
    }

    // String constants are kept XOR-encoded and decoded on first use.
    object strings {
        /**
         * There is one blob with a first chunk of 30 chars and key 116, decoded when the object is
         * first touched.
         */
        private val values: Array<String> = decodeChunks("", 30, 116).toTypedArray()

        operator fun get(index: Int): String = values[index]

        private fun decodeChunks(blob: String, firstLength: Int, key: Int): List<String> {
            val decoded = ArrayList<String>()
            var length = firstLength
            var index = -1
            while (true) {
                index++
                decoded.add(xorDecode(key, toChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) {
                    return decoded
                }
                // The char after each chunk is read as the next chunk's length and is then skipped
                // by the index++ at the top of the loop.
                length = blob[index].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk is XORed with 0x36 before the positional pass.
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 57
                    2 -> 44
                    3 -> 26
                    4 -> 102
                    5 -> 15
                    else -> 54
                }
                // Each char is XORed with the key xor a mask chosen by position mod 7; with key
                // 116, position 0 uses 116 xor 51 = 71.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
