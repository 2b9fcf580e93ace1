/*
 * Builds one fixed string-to-string map when the object is initialized, from two decoded blocks,
 * and exposes it as lookupTable.
 */
package com.jetbrains.toolbox

object LookupTables {
    val lookupTable: Map<String, String> = buildTable()

    private fun buildTable(): Map<String, String> {
        val s = ArrayList<String>(14)
        // Both blocks append to s, so indices 0 to 13 span the two calls, and mapOf below pairs
        // them in a fixed, non-sequential order.
        unpack("", 4, 71, s)
        unpack("", 4, 121, s)
        return mapOf(
            s[11] to s[4],
            s[2] to s[12],
            s[9] to s[5],
            s[13] to s[0],
            s[8] to s[1],
            s[3] to s[7],
            s[6] to s[10],
        )
    }

    // Splits a block of length-prefixed chunks and decodes each chunk into the table.
    private fun unpack(data: String, firstLength: Int, seed: Int, out: MutableList<String>) {
        var length = firstLength
        var pos = 0
        while (true) {
            out.add(decode(seed, data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) break
            length = data[pos].code
            pos++
        }
    }

    private fun decode(seed: Int, text: String): String {
        val chars = text.toCharArray()
        // A one-char chunk is first XORed with 1; after that, every char gets seed xor a mask that
        // cycles over seven positions.
        if (chars.size < 2) chars[0] = (chars[0].code xor 1).toChar()
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 97
                1 -> 126
                2 -> 78
                3 -> 41
                4 -> 74
                5 -> 44
                else -> 1
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
