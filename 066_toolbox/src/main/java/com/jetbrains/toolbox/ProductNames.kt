/*
 * Builds a constant product code map from fourteen strings decoded at class initialization, paired
 * into seven entries. Decoding reads length-prefixed chunks from two encoded segments and applies
 * an extra XOR to single-character chunks. It then XORs every character with a seed and a mask
 * that cycles every seven positions, and interns the result.
 */
@file:JvmName("ProductNames")
@file:Suppress("UNCHECKED_CAST")

package com.jetbrains.toolbox

// The mapping entries are stored encoded and decoded once when the class is loaded.
val productCodes: Map<String, String> = run {
    val decoded = arrayOfNulls<String>(14)
    val count = decodeSegment("", 4, 60, decoded, 0)
    // The second segment fills slots starting at the index where the first one stopped.
    decodeSegment("", 4, 18, decoded, count)
    val strings = decoded as Array<String>
    // The pairs are taken out of decoded order; if two keys were equal, mapOf would keep the last
    // pair.
    mapOf(
        strings[3] to strings[4],
        strings[9] to strings[6],
        strings[11] to strings[10],
        strings[12] to strings[0],
        strings[1] to strings[5],
        strings[13] to strings[2],
        strings[7] to strings[8]
    )
}

private fun decodeSegment(
    data: String,
    firstLength: Int,
    seed: Int,
    out: Array<String?>,
    start: Int
): Int {
    var index = start
    var length = firstLength
    var pos = -1
    while (true) {
        pos++
        out[index++] = decodeString(seed, toXorChars(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
            return index
        }
        // Each following chunk is prefixed by its length.
        length = data[pos].code
    }
}

private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x77).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 8
            1 -> 121
            2 -> 124
            3 -> 48
            4 -> 116
            5 -> 29
            else -> 119
        }
        chars[i] = (chars[i].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
}
