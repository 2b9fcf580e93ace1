/*
 * Derives a file name from a URL by taking the text after the last slash, cutting it at the last
 * question mark, and removing matches of a pattern. The pattern comes from a string table built
 * once at load time by unmasking length-prefixed chunks.
 */
package com.jetbrains.toolbox

import kotlin.text.Regex

private val strings: Array<String> = decodeStrings()

/** Returns file name extracted from this [url]. */
fun filenameFromUrl(url: String): String =
    url.substringAfterLast('/').let { if ('?' in it) it.substringBeforeLast('?') else it }.replace(Regex(strings[1]), "")

// Builds the string table from length-prefixed masked chunks.
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(2)
    var index = 0
    val packed = ""
    val length = packed.length
    // The first chunk's length is fixed at three. Each later length is read from the character
    // just before its chunk, which the offset then steps past.
    var chunkLength = '\u0003'.code
    var offset = -1
    while (true) {
        offset++
        decoded[index++] = unmask(72, toChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = packed[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only single-character chunks get this extra xor before unmasking.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4d).toChar()
    }
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven positions and is xored with the key for each character.
        val mask = when (i % 7) {
            0 -> 81
            1 -> 93
            2 -> 67
            3 -> 13
            4 -> 88
            5 -> 54
            else -> 77
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
