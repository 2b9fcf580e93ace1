/*
 * Reads string lists out of the document the reader holds, and each public getter asks for a
 * different key taken from a string table that the companion builds once. readList checks the
 * value found under the key and that its array form is not empty. When either check fails it
 * reports through ErrorReporter2 with the key and a ConfigCodec encoding of the whole document.
 * Otherwise it converts each item to a string.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ConfigListReader(private val document: fR) {
    fun getEntries(): List<String> = readList(document, strings[8])

    fun getKeys(): List<String> = readList(document, strings[7])

    fun getValues(): List<String> = readList(document, strings[5])

    /**
     * Returns a new list in the array's order, keeping any duplicates.
     */
    private fun readList(source: fR, key: String): List<String> {
        val value = source.a(key)
        // The error text is a table prefix, then the key, then a table separator, then the encoded
        // document.
        if (!value.c()) {
            ErrorReporter2.throwWrapped(strings[3] + key + strings[4] + ConfigCodec.encodeToString(source))
        }
        if (ItemUtils.isEmpty(ItemUtils.asArray(value))) {
            ErrorReporter2.throwWrapped(strings[1] + key + strings[2] + ConfigCodec.encodeToString(source))
        }
        val result = ArrayList<String>()
        for (item in ItemUtils.asArray(value)) {
            result.add(ItemUtils.getString(item))
        }
        return result
    }

    companion object {
        private val strings = decodeTable()

// Decodes the obfuscated string table.
private fun decodeTable(): Array<String> {
    // Fills nine slots by walking s in chunks: the first chunk is key (6) chars long, and each
    // later length is read from the char just after the previous chunk.
    val arr = Array(9) { _ -> "" }
    var idx = 0
    var s = ""
    var len = s.length
    var key = 6
    var seed = 13
    var firstPart = true
    var pos = -1
    while (true) {
        pos++
        val chars = s.substring(pos, pos + key).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x2a).toChar()
        }
        val limit = chars.size
        for (i in 0 until limit) {
            val v = chars[i].toInt()
            val m = when (i % 7) {
                0 -> 0x52
                1 -> 0x76
                2 -> 0x6f
                3 -> 0x5c
                4 -> 0x31
                5 -> 0x5b
                else -> 0x2a
            }
            // Each char is XORed with seed XORed with one of seven masks, which is chosen by the
            // char's index mod 7.
            chars[i] = (v xor (seed xor m)).toChar()
        }
        arr[idx++] = String(chars).intern()
        pos += key
        if (pos < len) {
            key = s[pos].toInt()
            continue
        } else if (firstPart) {
            firstPart = false
            s = ""
            len = s.length
            key = 28
            seed = 30
            pos = -1
            continue
        } else {
            break
        }
    }
    return arr
}
    }
}
