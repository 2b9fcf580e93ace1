/*
 * Decodes a two-slot string table with key 58. A suspend invoke extension on PipelineHandler
 * forwards its two InstalledItem values, in the order given, to handleItemUpdate.
 */
package com.jetbrains.toolbox

// Length-prefixed chunks, each decoded with a positional XOR mask
@Suppress("UNCHECKED_CAST", "unused")
private val strings: Array<String> = run {
    val data = ""
    val result = arrayOfNulls<String>(2)
    var index = 0
    val length = data.length
    var chunk = '\n'.code
    var pos = -1
    while (true) {
        pos++
        result[index++] = decode(58, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = data[pos].code
    }
    result as Array<String>
}

private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    // A chunk shorter than two characters gets an extra XOR with 0x7b before decode. Decode then
    // XORs it again with key xor mask, so a one-character chunk at index 0 is XORed with 0x7b and
    // then with 58 xor 32, which is 26.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7b).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (n in chars.indices) {
        val mask = when (n % 7) {
            0 -> 32
            1 -> 3
            2 -> 10
            3 -> 52
            4 -> 68
            5 -> 36
            else -> 123
        }
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private suspend fun PipelineHandler.invoke(p1: InstalledItem, p2: InstalledItem) {
    handleItemUpdate(p1, p2)
}
