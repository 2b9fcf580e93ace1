/*
 * Walks the pending descriptors and, for each title whose recorded instant is earlier than that
 * descriptor's lastModified, sets that title's profile value on the given task to false. The
 * value's key comes from a messages table that the companion object builds once, when it is
 * initialized. The descriptor list and the instant map come from the creator and are only read
 * here.
 */
package com.jetbrains.toolbox

import java.time.Instant

internal class ExpiredEntryRemover(
    private val pendingItems: List<Descriptor>,
    private val expiryTimes: Map<String, Instant>,
) : (Task) -> Unit {
    override operator fun invoke(p1: Task) {
        removeExpired(p1)
    }

    fun removeExpired(task: Task) {
        val iterator = pendingItems.iterator()
        while (iterator.hasNext()) {
            val descriptor = iterator.next()
            val title = descriptor.title
            // Titles with no entry in the map are skipped.
            if (expiryTimes.containsKey(title)) {
                // Instant.MAX is never earlier than any lastModified, so this fallback leaves the
                // title untouched.
                val instant = expiryTimes[title] ?: Instant.MAX
                // The comparison is strict, so an instant equal to lastModified does not set the
                // value.
                if (instant < descriptor.lastModified) {
                    task.setProfileValue(title, messages[1], false)
                }
            }
        }
    }

    companion object {
        /**
         * Each loop fills one entry from a segment of data. The first segment's length is the
         * starting chunkLength. Each later segment is preceded by one char whose code gives its
         * length. With a starting length of 2, chars 0–1 form entry 0 and char 2 gives the next
         * length. Then index++ moves to char 3, where entry 1 starts.
         */
        private val messages: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunkLength = 2
            var index = -1
            while (true) {
                index++
                decoded[count++] = decode(107, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) break
                chunkLength = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char segment gets this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions. Position 9 uses the same mask as
                // position 2, because 9 % 7 = 2. Each char is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 120
                    1 -> 3
                    2 -> 48
                    3 -> 29
                    4 -> 11
                    5 -> 58
                    else -> 87
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
