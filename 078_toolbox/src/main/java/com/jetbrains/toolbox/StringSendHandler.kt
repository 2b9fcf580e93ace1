/*
 * Publishes a text message whose body is the given string, with two decoded keys as the other two
 * arguments. The keys come from a three-slot array that is decoded once, when the companion is
 * initialized, and every call reuses it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.buildTextMessage

internal class StringSendHandler(
    private val commandHandler: CommandHandler,
) : Function1<String, Unit> {
    override fun invoke(string: String) {
        this.handle(string)
    }

    fun handle(string: String) {
        // The caller's string is passed through unchanged as the third argument.
        this.commandHandler.getMessagePublisher().send(buildTextMessage(
            strings[1], strings[0], string))
    }

    companion object {
        // Keys are kept encoded and decoded once when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            decodeBlock("", '\u0006', 90, decoded, 0)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        // A block holds chunks, each one after the first preceded by a char giving its length.
        private fun decodeBlock(block: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var position = -1
            while (true) {
                position++
                target[index++] = decode(key, unmask(block.substring(position, position + length)))
                position += length
                if (position >= block.length) {
                    return index
                }
                // The length char is not part of any chunk; position++ at the top of the next pass
                // skips over it.
                length = block[position].code
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a chunk of one char gets this XOR with 0x3e.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 24
                    2 -> 50
                    3 -> 4
                    4 -> 110
                    5 -> 113
                    else -> 62
                }
                // At index 3 the mask is 4, so with key 90 each such char is XOR-ed with 90 xor 4
                // = 94.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // The interned result is stored once in strings and reused by every handle call.
            return String(chars).intern()
        }
    }
}
