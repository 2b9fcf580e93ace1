/*
 * Acts as a java.util.function.Function that turns any file into a BuildHistory loaded from one
 * fixed file name under the directory given at construction. The file name comes from a companion
 * string table that is built once, on first use. The table is built by cutting stored text into
 * length-prefixed segments and XOR-unmasking each one.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

/**
 * Loads a [BuildHistory] from a fixed file inside [dir]; the mapped file itself is not used.
 *
 * @param dir The directory.
 */
internal class ChannelFileMapper<T, R>(private val dir: File) : Function<File, BuildHistory> {
    /**
     * The argument t is not read; every call runs BuildHistory.load again on the same fixed file,
     * and this class keeps no result.
     */
    override fun apply(t: File): BuildHistory = BuildHistory.load(File(dir, strings[0]))

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored XOR-masked; every segment after the first is prefixed with its length.
        private fun decodeStrings(): Array<String> {
            val result = Array(2) { "" }
            decodeSegments("", 13, 40, result, 0)
            return result
        }

        private fun decodeSegments(encoded: String, firstLength: Int, key: Int, result: Array<String>, start: Int): Int {
            var index = start
            var position = 0
            var segmentLength = firstLength
            while (true) {
                result[index++] = decode(key, encoded.substring(position, position + segmentLength))
                position += segmentLength
                if (position >= encoded.length) {
                    return index
                }
                // Each later segment's length is the code of the character just before it, and
                // position then skips that character so it is not part of the segment.
                segmentLength = encoded[position].code
                position++
            }
        }

        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 70
                    1 -> 23
                    2 -> 112
                    3 -> 58
                    4 -> 43
                    5 -> 81
                    else -> 42
                }
                // The mask cycles through seven values by index modulo 7, so index 7 reuses the
                // mask of index 0.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
