/*
 * Adds a Keychain extension that clears an entry by overwriting it, and builds a table of strings
 * once when the file class loads. The table is filled by two decoding passes, and its slot 1 is
 * the default service name.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain

/**
 * Overwrites the value stored under key rather than deleting the entry.
 */
fun Keychain.resetInKeychain(key : String, service: String = strings[1]) {
    writeToKeychain(key, "", service)
}

// Encoded string table, unpacked once when the file class is loaded.
private val strings: Array<String> = buildStrings()

private fun buildStrings(): Array<String> {
    val table = arrayOfNulls<String>(4)
    var index = 0
    // Each pass returns the next free slot, so the second pass appends after the first in the same
    // four-slot table.
    index = unpackBlob("", 6, 54, table, index)
    unpackBlob("", 7, 105, table, index)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

// Each chunk is followed by a char holding the length of the next chunk.
private fun unpackBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var index = start
    var length = firstLength
    var pos = -1
    while (true) {
        // pos starts at -1, so each increment steps past the length char. For example, with length
        // 6 the chunk is chars 0..5, char 6 holds the next length, and the next chunk starts at 7.
        pos++
        table[index++] = decodeChunk(key, prepareChunk(blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) {
            return index
        }
        length = blob[pos].code
    }
}

private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only one-char chunks get this extra XOR before the shared decode.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x29).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 44
            1 -> 83
            2 -> 98
            3 -> 113
            4 -> 92
            5 -> 20
            else -> 41
        }
        // Each char is XORed with key xor mask, and the mask repeats every 7 chars. For example,
        // index 8 uses mask 83.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
