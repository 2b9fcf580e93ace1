/*
 * Builds a fixed lookup table of seven pairs from fourteen strings decoded when the file is
 * initialised, with both keys and values drawn from the decoded array.
 */
package com.jetbrains.toolbox

private val strings: Array<String> = decodeStrings()

/**
 * The pairs are listed out of index order, so the pairing comes only from this list, and mapOf
 * keeps the last value if two keys decode equal.
 */
val table: Map<String, String> = mapOf(
    strings[9] to strings[4],
    strings[2] to strings[3],
    strings[7] to strings[8],
    strings[6] to strings[0],
    strings[13] to strings[12],
    strings[5] to strings[11],
    strings[1] to strings[10]
)

// Rebuilds the encoded string constants from their two packed blobs.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(14)
    var index = 0
    var blob = ""
    var count = 4
    var key = 69
    var lastBlob = false
    var offset = -1
    // Each pass decodes count chars and reads the next length from the char that follows. When the
    // first blob ends, the state resets once to the second blob with a new key, and the loop stops
    // after that blob.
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
        count = 4
        key = 52
        offset = -1
        lastBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 5).toChar()
    }
    return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 10
            1 -> 122
            2 -> 126
            3 -> 51
            4 -> 93
            5 -> 23
            else -> 5
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
