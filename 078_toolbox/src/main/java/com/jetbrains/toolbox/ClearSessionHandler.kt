/*
 * Publishes a text message built from two decoded keys with an empty body, then clears the session
 * controller. The companion decodes its keys once, when the class is initialized, and handle only
 * reads the resulting array.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.buildTextMessage

internal class ClearSessionHandler(
    private val commandHandler: CommandHandler,
) : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        this.handle(unit)
    }

    fun handle(unit: Unit) {
        // Publishing comes before clear(), so the message is sent before the session controller is
        // reset.
        this.commandHandler.getMessagePublisher().send(buildTextMessage(
            strings[1], strings[0], ""))
        this.commandHandler.getSessionController().clear()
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
            // Each pass decodes one chunk, then moves position onto the next length char; once the
            // block is used up, the loop returns the next free target index.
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
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 9
                    1 -> 51
                    2 -> 36
                    3 -> 51
                    4 -> 105
                    5 -> 38
                    else -> 84
                }
                // Each char is XOR-ed with key xor a mask chosen by index % 7; for example, at
                // index 0 with key 90 the mask is 9, so the char is XOR-ed with 90 xor 9 = 83.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
