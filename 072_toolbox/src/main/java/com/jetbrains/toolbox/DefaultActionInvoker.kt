/*
 * Sends a fixed command to a CommandRouter each time it is invoked. The command name comes from a
 * two-entry table decoded when the companion initialises, and the arguments come from
 * CollectionUtils.buildArguments().
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class DefaultActionInvoker(private val owner: CommandRouter) : (Unit) -> Unit {
    override operator fun invoke(u: Unit) {
        runDefaultAction(u)
    }

    fun runDefaultAction(@NotNull u: Unit) {
        // Entry 0 of the table names the command. The Unit argument carries no data.
        CommandRouter.sendCommand(owner, strings[0], CollectionUtils.buildArguments())
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u0013'.code
            var position = -1
            // The table is filled chunk by chunk. The first chunk is 19 characters long, and each
            // later chunk's length is the code of the character directly before it, which the
            // position++ at the top of the loop then skips.
            while (true) {
                position++
                decoded[index++] = single(27, toXorBuffer(encoded.substring(position, position + chunkLength)))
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
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun single(len: Int, buf: CharArray): String {
            for (pos in buf.indices) {
                // Each character is XORed with 27 combined with one of seven values picked by its
                // index modulo 7. A one-character chunk is first XORed once more in toXorBuffer.
                buf[pos] = (buf[pos].code xor (len xor (when (pos % 7) {
                    5 -> 15
                    4 -> 37
                    3 -> 106
                    2 -> 121
                    1 -> 79
                    0 -> 66
                    else -> 121
                }))).toChar()
            }
            return String(buf).intern()
        }
    }
}
