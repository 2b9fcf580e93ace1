/*
 * Turns a (Boolean, String) pair into a put entry on the command handler. The entry key and the
 * value object's two field names are decoded keys, and the flag and the text are the field values.
 * Four keys are decoded when the companion initializes, from two blocks that use different keys.
 */
package com.jetbrains.toolbox

internal class FlagsPairHandler(
    private val commandHandler: CommandHandler,
) : Function1<Pair<Boolean, String>, Unit> {
    override fun invoke(pairWith: Pair<Boolean, String>) {
        this.handle(pairWith)
    }

    fun handle(pairWith: Pair<Boolean, String>) {
        val (flag, text) = pairWith
        // The value object pairs strings[1] with the flag and strings[3] with the text, under
        // entry key strings[0].
        this.commandHandler.forwardPutEntry(strings[0], objectOf(strings[1] to flag, strings[3] to text))
    }

    companion object {
        // Keys are kept encoded and decoded once when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(4)
            // The first block fills slots from 0 and returns the next free index, and the second
            // block starts there; swapping the two calls would put the keys in the wrong slots.
            val next = decodeBlock("", '\u0011', 86, decoded, 0)
            decodeBlock("", '$', 22, decoded, next)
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
                length = block[position].code
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char chunks get this extra XOR with 0x4f.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 55
                    1 -> 126
                    2 -> 22
                    3 -> 86
                    4 -> 64
                    5 -> 24
                    else -> 79
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
