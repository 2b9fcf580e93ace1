/*
 * Inspects one keyed map at a time. For an entry whose key is not expectedKey but whose map holds
 * expectedValue under a decoded field name, it passes a message to Logger.b. Then, if another
 * decoded field names a path that exists on disk, it passes a second message to Logger.c. Every
 * field name and message piece comes from the companion's strings table, which is decoded once
 * when the companion is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class ExistingFileLogger(private val expectedKey: String, private val expectedValue: String) :
    (String, Map<String, String>) -> Unit {
    override fun invoke(key: String, map: Map<String, String>) = handleEntry(key, map)

    fun handleEntry(key: String, map: Map<String, String>) {
        // Both tests must hold, so the entry stored under expectedKey itself is always skipped,
        // even when its field matches.
        if (key != expectedKey && map[strings[5]] == expectedValue) {
            Logger.b(strings[4] + expectedValue + strings[6] + key)
            // A missing path field falls back to an empty string instead of null, so a File can
            // still be built and checked.
            val path = map[strings[2]] ?: ""
            if (File(path).exists()) {
                Logger.c(strings[7] + path + strings[3])
            }
        }
    }

    companion object {

        // Two packed strings of length-prefixed segments, each XOR-decoded with its own seed
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var seed = 49
            var packed = ""
            var segmentLength = 0x12
            var index = -1
            var secondPart = false
            while (true) {
                index++
                result[count++] = decodeString(seed, toXorChars(packed.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < packed.length) {
                    segmentLength = packed[index].code
                } else if (!secondPart) {
                    secondPart = true
                    seed = 92
                    packed = ""
                    segmentLength = 2
                    index = -1
                } else {
                    break
                }
            }
            result as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x0021).toChar()
            return chars
        }

        /**
         * Each char is XOR-ed with seed xor the table entry for its position mod 7, so the key
         * pattern repeats every seven chars; intern makes equal results share one instance.
         */
        private fun decodeString(seed: Int, cs: CharArray): String {
            var xorKey = 0
            var xorChars = charArrayOf()
            while (cs.size > xorChars.size) {
                val _idx = xorChars.size
                xorKey = seed xor when (_idx % 7) {
                    0 -> 0x0054
                    1 -> 0x0054
                    2 -> 0x005d
                    3 -> 0x0027
                    4 -> 0x0062
                    5 -> 0x0077
                    else -> 0x0021
                }
                xorChars += (cs[_idx].code xor xorKey).toChar()
            }
            return xorChars.concatToString().intern()
        }
    }
}
