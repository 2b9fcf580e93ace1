/*
 * Builds a ToolOrdering whose provider is looked up from the given context under the first entry
 * of a lazily decoded string table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private val strings: Array<String> by lazy { decodeStrings() }

class ToolOrderingFactory internal constructor() {

    fun create(context: fR): ToolOrdering {
        // The result of the context lookup passes through asObject before ToolOrdering receives it
        // as its provider.
        return ToolOrdering(asObject(context.a(strings[0])))
    }
}

// The string table is stored as length-prefixed encoded chunks.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    var count = 0
    val data = ""
    val length = data.length
    var chunkLength = 18
    var offset = -1
    while (true) {
        offset++
        result[count++] = decode(83, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // Decoding stops once the offset passes the end of the data; otherwise the character at
        // that offset sets the next chunk's length.
        if (offset >= length) {
            break
        }
        chunkLength = data[offset].code
    }
    return result as Array<String>
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 8).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 79
            1 -> 22
            2 -> 117
            3 -> 80
            4 -> 86
            5 -> 48
            else -> 8
        }
        // Each character is XORed with the key combined with a mask that repeats every seven
        // positions.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
