/*
 * Forwards notifier messages to a NativeGuiContext's notifications channel, and every message and
 * error text passes through truncate first. Count and progress reports are accepted and dropped.
 * The companion builds a three-entry string table once, when the class initialises, and truncate
 * takes its suffix from that table.
 */
package com.jetbrains.toolbox

class DelegatingNotifier(private val delegate: NativeGuiContext) : Notifier {
    override suspend fun sendMessage(message: String) {
        // A 300-character message arrives as its first 252 characters plus the suffix in
        // strings[2]. A message of exactly 255 characters passes unchanged.
        delegate.notifications().send(truncate(message))
    }

    override suspend fun sendError(message: String) {
        // Behaves exactly like sendMessage, so errors are not marked differently from ordinary
        // messages.
        delegate.notifications().send(truncate(message))
    }

    override fun reportCount(count: Long) {
    }

    override fun reportProgress(progress: ConnectionState) {
    }

    /**
     * Truncates bodies of notifications that are too long.
     */
    companion object MessageTruncator {
        /**
         * Built once when the companion initialises, so truncate never rebuilds the table.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Cuts messages longer than 255 characters down to their first 252 characters followed by a suffix.
         */
        fun truncate(message: String)
                = if (message.length > 255) { message.substring(0, 252) + strings[2] } else message

        /**
         * Unpacks the encoded string table used by this class.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val data = ""
            var length = '\u0007'.code
            var pos = -1
            // Segments are read one after another. The first length is fixed at 7, and each later
            // segment is preceded by one char whose code gives that segment's length.
            while (true) {
                pos++
                result[index++] = decode(47, unmask(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    break
                }
                length = data[pos].code
            }
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char segments get this extra XOR before decode runs.
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every 7 chars and is combined with the key, so at i = 0 with key
                // 47 each char is XORed with 47 xor 32 = 15.
                val mask = when (i % 7) {
                    0 -> 32
                    1 -> 115
                    2 -> 106
                    3 -> 100
                    4 -> 83
                    5 -> 89
                    else -> 118
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
