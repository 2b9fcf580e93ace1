/*
 * Fills a three-slot string table when the file loads and uses slot 0 as the first argument of
 * Api.post. The invoke extension posts a ProxySettings built from a PluginDescriptor, then runs
 * syncService.sync, so the sync always starts after the post has returned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor

// Length-prefixed chunks, each decoded with a positional XOR mask
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val data = ""
    val result = arrayOfNulls<String>(3)
    var index = 0
    val length = data.length
    // The first chunk is 18 characters long. Each later length is the code of the character just
    // after the previous chunk, and the next pos++ steps over that character.
    var chunk = '\u0012'.code
    var pos = -1
    while (true) {
        pos++
        result[index++] = decode(11, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = data[pos].code
    }
    result as Array<String>
}

private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x54).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (n in chars.indices) {
        val mask = when (n % 7) {
            0 -> 71
            1 -> 120
            2 -> 50
            3 -> 119
            4 -> 86
            5 -> 51
            else -> 84
        }
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private suspend fun Api.invoke(p1: PluginDescriptor) {
    post(0.wsString, ProxySettings(p1))
    syncService.sync()
}

private inline val Int.wsString get() = strings[this]
