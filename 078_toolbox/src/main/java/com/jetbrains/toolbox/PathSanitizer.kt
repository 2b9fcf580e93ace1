/*
 * Cleans up a string as a one-argument function: leading and trailing whitespace is trimmed, and
 * every occurrence of one decoded substring is removed. The substring is decoded once into the
 * strings table when the object initialises.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object PathSanitizer : Lambda<String>(1), Function1<String, String> {
    private val strings: Array<String> = Array(2) { "" }

    // Decodes the packed string table chunk by chunk
    init {
        val packed = ""
        val length = packed.length
        var chunkLength = 2
        var count = 0
        var index = -1
        while (true) {
            index++
            strings[count++] = decode(13, unmask(packed.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= length) {
                break
            }
            chunkLength = packed[index].code
        }
    }

    override fun invoke(raw: String): String {
        // Trim runs before removal, so whitespace exposed by the removal stays; with X as the
        // removed text, " X b" becomes " b". Matching is case-sensitive because ignoreCase is
        // false.
        return raw.trim()
            .replace(strings[0], "", false)
            .replace("", "", false)
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x64).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 106
                1 -> 106
                2 -> 111
                3 -> 114
                4 -> 95
                5 -> 7
                else -> 100
            }
            // With key 13 and mask 106 at position 0, the char is xored with 103.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
