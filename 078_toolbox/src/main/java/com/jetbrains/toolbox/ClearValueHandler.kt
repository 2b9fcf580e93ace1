/*
 * Handles a Unit event by forwarding a put entry to the command handler, with a decoded key as the
 * entry key and a built object as the value. Two keys are decoded once, when the companion is
 * initialized, from a length-prefixed block.
 */
package com.jetbrains.toolbox

internal class ClearValueHandler(
    private val commandHandler: CommandHandler,
) : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        this.handle(unit)
    }

    fun handle(unit: Unit) {
        // Only strings[1] is read here, and buildObject() is called on every event rather than
        // being cached.
        this.commandHandler.forwardPutEntry(strings[1],
            buildObject())
    }

    companion object {
        // Keys are kept encoded and decoded once when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            decodeBlock("", '\u0002', 108, decoded, 0)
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
            // Single-char chunks get this extra XOR with 0x7f before the per-index XOR in decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The masks repeat every 7 chars, so index 9 uses the same mask as index 2, which
                // is 15.
                val mask = when (index % 7) {
                    0 -> 65
                    1 -> 47
                    2 -> 15
                    3 -> 60
                    4 -> 69
                    5 -> 125
                    else -> 127
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes each decoded key the canonical String instance.
            return String(chars).intern()
        }
    }
}
