/*
 * Exposes mappings, a String map built from seven pairs whose keys and values are entries of this
 * file's private table.
 */
package com.jetbrains.toolbox

// Length-prefixed, XOR-masked string table
private val strings: Array<String> = run {
    // Both unpack calls append to this one list, so the entries from the second call are indexed
    // after those from the first.
    val tmpList = ArrayList<String>()

    fun unpack(tmpString: String, firstLength: Char, key: Int) {
        var tmpChar = firstLength
        var tmpInt = -1
        while (true) {
            tmpInt++
            tmpList += tmpString.substring(tmpInt, tmpInt + tmpChar.code).toCharArray()
                .let { if (it.size < 2) it[0] = (it[0].code xor 0x2F).toChar(); it }
                .mapIndexed { index, c ->
                    return@mapIndexed (c.code xor
                            (key xor (when (index % 7) {
                                0 -> 0x40
                                1 -> 0x58
                                2 -> 0x3E
                                3 -> 0x65
                                4 -> 0x65
                                5 -> 0x25
                                else -> 0x2F
                            }))).toChar()
                }
                .let { String(it.toCharArray()) }
                .intern()
            tmpInt += tmpChar.code
            if (tmpInt >= tmpString.length) break
            tmpChar = tmpString[tmpInt]
        }
    }

    unpack("", '\u0004', 49)
    unpack("", '\u0004', 87)
    tmpList.toTypedArray()
}

/**
 * Must stay below strings, because top-level properties initialize in file order. The pairs read
 * indices up to 13, so the table needs at least 14 entries or initialization fails. mapOf keeps
 * pair order, and a repeated key keeps its last value.
 */
val mappings: Map<String, String> = mapOf(
        strings[2] to strings[7],
        strings[3] to strings[0],
        strings[6] to strings[4],
        strings[13] to strings[5],
        strings[8] to strings[12],
        strings[1] to strings[10],
        strings[11] to strings[9])
