/*
 * Builds a read-only string map once, when it is first used. Two blobs are split into fourteen
 * chunks, and each chunk is XOR-decoded into an interned string. Fixed pairs of those strings then
 * become the map's keys and values.
 */
package com.jetbrains.toolbox

/**
 * Entries pair decoded slots by index. If two keys decode to the same string, mapOf keeps the
 * later pair.
 */
val table: Map<String, String> = run {
    val strings = decodeStrings()
    mapOf(
        strings[3] to strings[1],
        strings[7] to strings[12],
        strings[0] to strings[2],
        strings[6] to strings[11],
        strings[4] to strings[5],
        strings[9] to strings[8],
        strings[13] to strings[10],
    )
}

@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val strings = arrayOfNulls<String>(14)
    // The second call starts filling at the count the first call returns, so both blobs share one
    // array. The unchecked cast relies on the two calls together filling all fourteen slots.
    val count = decodeBlob("", 4, 10, strings, 0)
    decodeBlob("", 4, 97, strings, count)
    return strings as Array<String>
}

// Each chunk after the first is preceded by a char holding its length
private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
        into[count++] = decode(key, prepare(blob.substring(offset, offset + length)))
        offset += length
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
    }
}

private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mix = when (i % 7) {
            0 -> 117
            1 -> 58
            2 -> 34
            3 -> 50
            4 -> 77
            5 -> 14
            else -> 85
        }
        // The mix repeats every seven chars, so index 7 uses the same mix as index 0. Every char
        // is also XORed with the caller's key.
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
}
