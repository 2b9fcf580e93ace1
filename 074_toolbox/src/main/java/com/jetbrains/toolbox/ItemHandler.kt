/*
 * Wraps each FeedItem in a ContentHolder and passes it to the host's dispatch with the third entry
 * of a string table. It then has the host's event bus emit its default state. The table is built
 * once, when the class is first initialized, by unmasking packed segments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem

class ItemHandler(private val host: ItemReceiver) {
    suspend operator fun invoke(item: FeedItem) {
        host.dispatch(strings[2], ContentHolder(item))
        // Runs only after the dispatch call returns.
        host.eventBus.emitDefaultState()
    }

    companion object {
        // Packed table: each segment is preceded by its length and decoded with this class's key.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            var idx = 0
            val encoded = ""
            val count = "".length
            var key = '/'
            var pos = -1
            while (true) {
                pos++
                val segLen = key.code
                decoded[idx++] = intern(35, trim(encoded.substring(pos, pos + segLen)))
                pos += segLen
                if (pos >= count) {
                    break
                }
                key = encoded[pos]
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun trim(raw: String): CharArray = raw.toCharArray().apply {
            if (size < 2) {
                // A single-character segment gets one extra XOR with 0x57 before the per-position
                // mask.
                this[0] = elementAt(0).code.xor(0x57).toChar()
            }
        }

        private fun intern(key: Int, chars: CharArray): String {
            var i = 0
            while (chars.size > i) {
                // With key 35, position 0 masks with 35 xor 13 = 46, and the masks repeat every 7
                // positions.
                chars[i] = chars[i].code.xor(key.xor(when (i % 7) {
                    0 -> 13
                    1 -> 64
                    2 -> 53
                    3 -> 73
                    4 -> 12
                    5 -> 119
                    else -> 87
                })).toChar()
                ++i
            }
            return String(chars).intern()
        }
    }
}
