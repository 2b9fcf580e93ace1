/*
 * Builds a fixed string-to-string map from fourteen strings decoded at initialisation from two
 * packed, length-prefixed segments.
 */
package com.jetbrains.toolbox

val productMap: Map<String, String> = run {
    val strings = decodeProductStrings()
    // Keys and values are picked by index, so changing the decoded order changes the map.
    mapOf(
            strings[7] to strings[8],
            strings[10] to strings[4],
            strings[3] to strings[5],
            strings[2] to strings[12],
            strings[1] to strings[9],
            strings[13] to strings[6],
            strings[11] to strings[0])
}

// Decoded from two packed segments: each entry is prefixed by its length.
@Suppress("UNCHECKED_CAST")
private fun decodeProductStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(14)
    var count = 0
    // Each triple holds a packed segment, the length of its first entry and the seed for its
    // entries.
    for ((packed, firstLength, seed) in listOf(Triple("", 4, 74), Triple("", 4, 49))) {
        var offset = -1
        var length = firstLength
        while (true) {
            // Steps past the length character, or from -1 to 0 for the first entry.
            offset++
            decoded[count++] = decode(seed, toChars(packed.substring(offset, offset + length)))
            offset += length
            if (offset >= packed.length) break
            // The character after an entry gives the next entry's length as its char code.
            length = packed[offset].code
        }
    }
    return decoded as Array<String>
}

private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // A single-character entry gets an extra xor with 0xc before decoding.
        chars[0] = (chars[0].code xor 0xc).toChar()
    }
    return chars
}

private fun decode(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 94
            1 -> 57
            2 -> 31
            3 -> 28
            4 -> 122
            5 -> 116
            else -> 12
        }
        // Each char is xored with the seed combined with a mask that repeats every seven
        // positions.
        chars[i] = (chars[i].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
}
