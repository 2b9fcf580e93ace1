/*
 * Maps each regex match to a resolved name, for use as the transform in a regex replace: group 1
 * and the full match text are handed to FileUtils.resolveName.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal object KeyFormatter : Lambda<String>(1), Function1<MatchResult, String> {

    private val decodedString = decodeString(18, toXorChars(""))

    override fun invoke(match: MatchResult): String {
        // groupValues[0] is the whole match, so the regex needs at least one capturing group; a
        // group that took no part in the match yields an empty string here.
        return FileUtils.resolveName(match.groupValues[1], match.value)
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x35).toChar()
        }
        return chars
    }

    private fun decodeString(xor: Int, chunk: CharArray): String {
        val limit = chunk.size
        var index = 0
        while (true) {
            if (limit <= index) {
                return String(chunk).intern()
            }
            val label = when {
                index % 7 == 0 -> 95
                index % 7 == 1 -> 88
                index % 7 == 2 -> 14
                index % 7 == 3 -> 16
                index % 7 == 4 -> 44
                index % 7 == 5 -> 37
                else -> 53
            }
            chunk[index] = (chunk[index].code xor (xor xor label)).toChar()
            ++index
        }
    }
}
