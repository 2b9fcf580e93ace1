/*
 * Provides a FeedSource2 under a fixed table key that records only whether a channel has a status.
 * save returns a fresh empty object from newObject when channel.data.status() is non-null, and
 * null otherwise. load reads nothing back, so a saved entry carries presence alone.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class StatusChecker : FeedSource2 {
    override fun key(): String {
        return STRINGS[1]
    }

    /**
     * No field of the status is copied; the returned object only marks that a status exists.
     */
    override fun save(channel: ChannelInfo2): fR? {
        return if (channel.data.status() != null) newObject() else null
    }

    override fun load(reqBody: fR, interval: ChannelInfo2) {
        // Nothing is read back for this source.
    }

    companion object {
        private val STRINGS: Array<String> = buildStrings()

        // Decodes the string table from two blocks of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // Four slots are filled. The first block opens with a 10-character chunk under key 33
            // and the second with a 22-character chunk under key 72. The cast below assumes every
            // slot was filled.
            val strings = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 10
            var pos = -1
            outer@ while (true) {
                var key = 33
                pos++
                var part = data.substring(pos, pos + chunk)
                var secondBlock = false
                while (true) {
                    strings[count++] = decodeString(key, prepareChars(part))
                    pos += chunk
                    if (pos < length) {
                        chunk = data[pos].code
                        if (!secondBlock) {
                            continue@outer
                        }
                    } else if (secondBlock) {
                        break@outer
                    } else {
                        data = ""
                        length = data.length
                        chunk = 22
                        pos = -1
                    }
                    key = 72
                    pos++
                    part = data.substring(pos, pos + chunk)
                    secondBlock = true
                }
            }
            return strings as Array<String>
        }

        private fun prepareChars(target: String) = target.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(0x36).toChar() }

        /**
         * Each character is XORed with key XOR a constant picked by index mod 7, so with key 33
         * index 0 uses 33 XOR 77, which is 108.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].code.xor(key.xor(when (index % 7) {
                    0 -> 77
                    1 -> 28
                    2 -> 123
                    3 -> 94
                    4 -> 22
                    5 -> 95
                    else -> 54
                }))).toChar()
            }
            return String(chars).intern()
        }
    }
}
