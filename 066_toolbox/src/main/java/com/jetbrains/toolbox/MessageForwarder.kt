/*
 * Forwards message and line reports to the MessageHub's messages() sink after truncating long
 * text, and ignores count and progress reports. The companion MessageTruncator holds the length
 * rule and a string table. The table is decoded on first use by the same length-prefixed unpack
 * and XOR decode scheme, and its third entry is the suffix added to cut messages.
 */
package com.jetbrains.toolbox

class MessageForwarder(private val delegate: MessageHub) : DialogPresenter {
    override suspend fun reportMessage(message: String) {
        delegate.messages().send(MessageTruncator.truncate(message))
    }

    override suspend fun reportLine(message: String) {
        delegate.messages().send(MessageTruncator.truncate(message))
    }

    override fun reportCount(count: Long) {
    }

    override fun reportProgress(progress: ItemNode) {
    }

    companion object MessageTruncator {
        // Packed string table: length-prefixed segments, each XOR-decoded with the block's key.
        private val strings: Array<String> = ArrayList<String>(3).also {
            unpack("", 7, 117, it)
        }.toTypedArray()

        fun truncate(message: String): String {

            // Messages of up to 255 chars pass unchanged. A 300-char message keeps its first 252
            // chars followed by strings[2].
            return if (message.length > 255) {
                message.substring(0, 252) + strings[2]
            } else {
                message
            }
        }

        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var pos = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return
                }
                // the next segment's length is stored in the char after the segment
                length = packed[pos].code
                pos++
            }
        }

        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            // One-char segments get an extra XOR with 0x7c before the loop.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 64
                    1 -> 42
                    2 -> 15
                    3 -> 45
                    4 -> 20
                    5 -> 105
                    else -> 124
                }
                // For key 117 at index 0, the char is XORed with 117 xor 64 = 53.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
