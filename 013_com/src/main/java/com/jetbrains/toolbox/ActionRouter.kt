/*
 * Routes holder actions to channels resolved from the holder's location. Cancel, submit and
 * replace call track with a tag taken from a string table that the companion decodes once, while
 * remove disposes the channel for that location.
 */
package com.jetbrains.toolbox

class ActionRouter(private val connection: AbstractStateStore, private val registry: ChannelResolver) {

    fun cancel(holder: FileHolder) {
        registry.resolve(holder.location).track(holder, strings[3])
    }

    fun remove(holder: FileHolder) {
        registry.dispose(holder.location)
    }

    fun submit(holder: FileHolder) {
        registry.resolve(holder.location).track(holder, strings[8])
    }

    /**
     * Resolves and tracks previous rather than holder, and overwrite (true by default) chooses
     * which of two tags is passed.
     */
    fun replace(holder: FileHolder, previous: FileHolder, overwrite: Boolean = true) {
        registry.resolve(previous.location).track(previous, if (overwrite) strings[9] else strings[5])
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the encoded string constants from their two packed blobs.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(11)
            var index = 0
            var blob = ""
            var count = 13
            var key = 8
            var lastBlob = false
            var offset = -1
            // Each pass decodes count chars and then reads the next segment's length from the
            // following char, which the next offset++ skips. When the first blob ends, the state
            // resets once for the second blob, and the loop stops after that blob.
            while (true) {
                offset++
                result[index++] = decrypt(key, unmask(blob.substring(offset, offset + count)))
                offset += count
                if (offset < blob.length) {
                    count = blob[offset].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                count = 8
                key = 74
                offset = -1
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only one-char segments get this extra XOR, and longer segments pass through unchanged.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask that repeats every seven positions, so position 8
         * reuses the mask of position 1.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 109
                    1 -> 90
                    2 -> 59
                    3 -> 67
                    4 -> 37
                    5 -> 54
                    else -> 12
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
