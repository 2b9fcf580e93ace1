/*
 * Forwards an action to a CommandRouter as a command. The command name comes from a string table
 * that is decoded once, when the companion is initialised. The table is built by splitting one
 * encoded string into length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class ActionInvoker(private val owner: CommandRouter) : (String) -> Unit {
    override operator fun invoke(id: String) {
        runAction(id)
    }

    fun runAction(@NotNull id: String) {
        // The command name is entry 1 of the decoded table, and the argument list comes from
        // CollectionUtils.argumentsOf().
        CommandRouter.sendCommand(owner, strings[1], CollectionUtils.argumentsOf())
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u000b'.code
            var position = -1
            // Position starts at -1 so the first increment lands on index 0, because the first
            // chunk has no length prefix. Each later increment steps over the length character
            // that precedes its chunk.
            while (true) {
                position++
                decoded[index++] = single(87, toXorBuffer(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                // The length of the next chunk is the code of the character just past the chunk
                // that was decoded.
                chunkLength = encoded[position].code
            }
            return decoded as Array<String>
        }

        private fun toXorBuffer(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        private fun single(len: Int, buf: CharArray): String {
            for (pos in buf.indices) {
                buf[pos] = (buf[pos].code xor (len xor (when (pos % 7) {
                    5 -> 53
                    4 -> 91
                    3 -> 19
                    2 -> 76
                    1 -> 121
                    0 -> 104
                    else -> 85
                }))).toChar()
            }
            return String(buf).intern()
        }
    }
}
