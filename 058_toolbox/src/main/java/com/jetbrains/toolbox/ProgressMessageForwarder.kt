/*
 * Posts a text message to the dispatcher's notifications when called with a StreamConsumer. The
 * message is built by TrayService.buildTextMessage from table strings 0 and 2 and the consumer's
 * label and message text. The companion builds its three-entry string table once, on first use.
 * Building it reads length-prefixed chunks from a packed string and XOR-decodes each with key 74.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.bridge.TrayService

internal class ProgressMessageForwarder(private val dispatcher: CommandDispatcher)
    : (StreamConsumer) -> Unit {
    override fun invoke(consumer: StreamConsumer) {
        forwardMessage(consumer)
    }

    fun forwardMessage(consumer: StreamConsumer) {
        // Body text is the label, one space, then the message, so label "A" and message "B" give
        // "A B".
        dispatcher.getNotifications().post(TrayService.buildTextMessage(decodedStrings[0], decodedStrings[2], "${consumer.label()} ${consumer.message()}"))
    }

    private companion object {
        val decodedStrings: Array<String>

        // Builds the string table from its packed form.
        init {
            val table = Array(3) { "" }
            var count = 0
            val packed = ""
            val packedLength = packed.length
            // The first chunk is 13 characters long; each following length is read from the
            // character right after the chunk before it.
            var chunkLength = 13
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(74, unmask(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // Loop ends once the position passes the packed length, so the number of chunks
                // must fit the table size of 3.
                if (pos >= packedLength) {
                    break
                }
                chunkLength = packed[pos].code
            }
            decodedStrings = table
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // One-character chunks also have their first character XORed with 0x39.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Mask repeats every 7 characters; index 7 reuses the mask of index 0.
                val mask = when (index % 7) {
                    0 -> 10
                    1 -> 110
                    2 -> 98
                    3 -> 32
                    4 -> 118
                    5 -> 103
                    else -> 57
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
