/*
 * Reports a pair of values through the CommandRouter's message sink as an InteropMessage. The
 * message's two leading fields come from a decoded string table, and its body is the pair joined
 * by a space.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativeui.InteropMessage
import org.jetbrains.annotations.NotNull

internal class StatusMessageSender(private val owner: CommandRouter) : (Point2) -> Unit {

    override fun invoke(p: Point2) {
        report(p)
    }

    fun report(@NotNull p: Point2) {
        // Entries 0 and 2 of the table are used. The body is first() and second() as text, so a
        // point with first 3 and second 5 gives "3 5".
        owner.messageSink().send(
            InteropMessage.create(strings[0], strings[2], p.first().toString() + " " + p.second()),
        )
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\r'.code
            var position = -1
            // The loop begins at -1 so the first increment reaches index 0 for the unprefixed
            // first chunk of 13 characters. Later increments skip each length character.
            while (true) {
                position++
                decoded[index++] = single(8, toXorBuffer(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            return decoded as Array<String>
        }

        private fun toXorBuffer(str: String): CharArray {
            val chars = str.toCharArray()
            // Only single-character chunks get this extra XOR, which is applied before the
            // positional mask in single.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun single(len: Int, buf: CharArray): String {
            for (pos in buf.indices) {
                buf[pos] = (buf[pos].code xor (len xor (when (pos % 7) {
                    5 -> 79
                    4 -> 19
                    3 -> 90
                    2 -> 127
                    1 -> 18
                    0 -> 104
                    else -> 113
                }))).toChar()
            }
            return String(buf).intern()
        }
    }
}
