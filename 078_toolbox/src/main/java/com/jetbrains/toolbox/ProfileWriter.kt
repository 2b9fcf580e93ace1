/*
 * Copies a ProjectInfo onto an fR node under eight decoded labels, writing scalar fields, the
 * update time in epoch milliseconds, the links and, when present, the parsed install path. The
 * labels come from a table the companion fills once at class load from two packed segments, each
 * cut into length-prefixed chunks and decoded with its own key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ProfileWriter(private val projectInfo: ProjectInfo) : (fR) -> Unit {
    override fun invoke(node: fR) {
        node.a(strings[0], projectInfo.key)
        node.a(strings[3], projectInfo.name)
        node.a(strings[5], projectInfo.enabled)
        node.a(strings[4], projectInfo.version)
        // Stored as epoch milliseconds, so sub-millisecond precision of updatedAt is dropped.
        node.a(strings[1], projectInfo.updatedAt.toEpochMilli())
        // Links go through node.c as an array, each converted with toLazyValue first.
        node.c(strings[7], ProjectInfo.linksOf(projectInfo).map { it.toLazyValue() }.arrayFrom())
        // With an empty path no entry is written at all, rather than an empty one.
        if (projectInfo.installPath.isNotEmpty()) {
            node.a(strings[6], EntryParser.parseEntry(projectInfo.installPath))
        }
    }

    companion object {
        private val strings: Array<String>

        // Splits two packed segments into length-prefixed chunks; the first is decoded with key 46, the second with key 70
        init {
            // Both segments together must yield no more than eight chunks, or the store into
            // decoded fails.
            val decoded = Array(8) { "" }
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 4
            var offset = -1
            loop@ while (true) {
                val firstKey = 46
                offset += 1
                var chunk = packed.substring(offset, offset + chunkLength)
                var stage = -1
                var key = firstKey
                while (true) {
                    val value = decodeString(key, toXorChars(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        offset += chunkLength
                        // Stage 0 means the second segment: each chunk decoded with key 70 is
                        // stored, and the whole loop ends only when that segment runs out.
                        if (offset >= packedLength) break@loop
                        chunkLength = packed[offset].toInt()
                    } else {
                        decoded[count++] = value
                        offset += chunkLength
                        // While the first segment has chunks left, the outer loop restarts and
                        // decodes the next one with key 46.
                        if (offset < packedLength) {
                            chunkLength = packed[offset].toInt()
                            continue@loop
                        }
                        packed = ""
                        packedLength = packed.length
                        // At the end of the first segment, the text switches to the second, its
                        // first chunk is eight chars, and the offset resets to -1 so the increment
                        // below lands on 0.
                        chunkLength = 8
                        offset = -1
                    }
                    key = 70
                    offset += 1
                    chunk = packed.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            strings = decoded
        }

        // XORs each char with the key and a seven-entry repeating mask
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = (when (index % 7) {
                    0 -> 2
                    1 -> 102
                    2 -> 33
                    3 -> 44
                    4 -> 1
                    5 -> 11
                    else -> 100
                })
                // Entry 0 gives 46 xor 2 = 44 for first-segment chunks and 70 xor 2 = 68 for
                // second-segment ones.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        // Single-character strings get an extra XOR on their only char
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x64).toChar()
            }
            return chars
        }
    }
}
