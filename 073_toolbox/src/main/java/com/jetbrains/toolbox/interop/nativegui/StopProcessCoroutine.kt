/*
 * Logs one entry of a string table built at load time, then reports the end of performance
 * measurement.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Authenticator
import org.tinylog.b.VX

// Encrypted string table; each chunk's length is stored in the character that precedes it
private val strings: Array<String?> = run {
    val encoded = ""
    val result = arrayOfNulls<String>(3)
    var count = 0
    // The first chunk's length is fixed at 10 rather than read from the data.
    var chunkLength = '\n'.code
    var position = -1
    while (true) {
        // This skips the length character, and starting at -1 puts the first chunk at index 0.
        position++
        result[count++] = decodeChunk(78, prepareChunk(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= encoded.length) {
            break
        }
        chunkLength = encoded[position].code
    }
    result
}

private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Chunks shorter than two characters get an extra XOR with 4 before the shared decoding step.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 4).toChar()
    }
    return chars
}

private fun decodeChunk(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The key cycles through seven values by index, and each value is XORed with the seed
        // before it is applied.
        val key = when (index % 7) {
            0 -> 25
            1 -> 58
            2 -> 71
            3 -> 91
            4 -> 76
            5 -> 59
            else -> 4
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun stopProcess(handle: Authenticator) {
    VX.j.b(strings[1])
    handle.reportPerformanceEnd()
}
