/*
 * Reads named string lists from the source object given to the constructor. The three public
 * methods differ only in the key they pass to readList, each key taken from this file's decoded
 * string table. readList looks the key up, runs two separate checks, and converts every array
 * element with getStringOrDefault. Both checks report through throwWrapped with the key and the
 * whole source rendered by DocumentFormatter.toText, so a failure message carries the full input.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga

// Strings used by this file, decoded from their encrypted form on first use.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(9)
    var count = 0
    var data = ""
    var length = data.length
    var chunk = 23
    var key = 112
    var pos = -1
    var secondPart = false
    // Chunk lengths after the first come from the character that precedes each chunk. The loop
    // moves to the second data string exactly once, with a new length and key.
    while (true) {
        pos++
        table[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            chunk = data[pos].code
            continue
        }
        if (secondPart) {
            break
        }
        data = ""
        length = data.length
        chunk = 6
        key = 89
        pos = -1
        secondPart = true
    }
    table as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x37).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    // Characters are XORed with the key combined with a seven-step repeating mask, and the result
    // is interned.
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 62
            1 -> 118
            2 -> 101
            3 -> 120
            4 -> 44
            5 -> 15
            else -> 55
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

class NodeListReader(private val source: Zga) {
    fun listChildren(): List<String> {
        return readList(this.source, strings[0])
    }

    fun listDependencies(): List<String> {
        return readList(this.source, strings[6])
    }

    fun listTags(): List<String> {
        return readList(this.source, strings[1])
    }

    private fun readList(document: Zga, str: String): List<String> {
        val node: ZgR = document.Zc(str)
        // The first check depends only on Zb() of the looked-up node. The second sends a null or
        // zero-length array to throwWrapped instead of mapping it.
        if (!node.Zb()) {
            throwWrapped(strings[5] + str + strings[2] + DocumentFormatter.toText(document))
        }
        if (node.asArrayOrEmpty().isNullOrEmpty()) {
            throwWrapped(strings[4] + str + strings[3] + DocumentFormatter.toText(document))
        }
        // asArrayOrEmpty is called again here, and its elements are mapped in their original
        // order.
        return node.asArrayOrEmpty().map { getStringOrDefault(it) }
    }
}
