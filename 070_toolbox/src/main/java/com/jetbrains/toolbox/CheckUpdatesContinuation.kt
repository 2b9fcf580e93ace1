/*
 * Builds a three-entry string table the first time this file is used, and exposes checkUpdatesFor,
 * which logs one entry from that table and then hands the descriptor and the force flag to
 * install. Each table entry is read as a length-prefixed slice and passed through toChars and then
 * decode with key 119.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import org.tinylog.kotlin.Logger

// The string table is stored encoded and decoded when this file is first used.
private val strings: Array<String?> = arrayOfNulls<String>(3).also { table ->
    var index = 0
    var length = '/'.code
    var pos = -1
    val data = ""
    while (true) {
        pos++
        table[index++] = decode(119, toChars(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
            break
        }
        length = data[pos].code
    }
}

private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x75).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key xor a mask chosen by its position modulo 7; for example, at index 8
 * the mask is 6, so with key 119 that char is XORed with 113.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 64
            1 -> 6
            2 -> 91
            3 -> 82
            4 -> 79
            5 -> 66
            else -> 117
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun UpdateManager.checkUpdatesFor(item: PluginDescriptor, force: Boolean) {
    Logger.info(strings[2])
    install(item, force)
}
