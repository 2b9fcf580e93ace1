/*
 * Builds a six-entry key table once, when this file's top-level properties are first initialized,
 * and exposes entries 2, 3 and 4 as properties that other files read but only this file can
 * reassign. Two blocks are split into length-prefixed entries, and each entry is unmasked and then
 * XOR-decoded.
 */
package com.jetbrains.toolbox

private val strings = decodeStrings()

var valueKey = strings[3]
    private set
var pathPrefix = strings[2]
    private set
var optionKey = strings[4]
    private set

// Decodes the key table: each block holds length-prefixed entries XOR-ed with its own key.
private fun decodeStrings(): Array<String> {
    val out = arrayOfNulls<String>(6)
    val count = decodeBlock("", 21, 3, out, 0)
    decodeBlock("", 21, 104, out, count)
    @Suppress("UNCHECKED_CAST")
    return out as Array<String>
}

private fun decodeBlock(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
        out[count++] = decode(key, unmask(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) {
            return count
        }
        // Every entry after the first takes its length from the single char just before it.
        length = data[offset].code
        offset++
    }
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    val table = intArrayOf(42, 124, 115, 112, 98, 30, 70)
    for (i in chars.indices) {
        // The mask repeats every seven chars, so with key 3, index 8 uses 3 xor 124 = 127.
        chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
    }
    return String(chars).intern()
}
