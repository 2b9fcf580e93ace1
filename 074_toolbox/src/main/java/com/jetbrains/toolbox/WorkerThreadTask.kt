/*
 * Runs a suspending block and, instead of rethrowing, hands any Throwable it raises to the logger
 * with an entry from a string table built once when the file loads.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

// Messages are kept encrypted and decoded once when this file is loaded
private val strings: Array<String> = run {
    val decoded = Array(3) { "" }
    var index = 0
    val packed = ""
    val length = packed.length
    var chunkLength = '/'.code
    var offset = -1
    // Reads the packed text as chunks: the first chunk's length is preset, and each later length
    // comes from the character just before its chunk, which the next pass skips.
    while (true) {
        offset++
        decoded[index++] = decodeString(
            '5'.code,
            unscrambleChars(packed.substring(offset, offset + chunkLength))
        )
        offset += chunkLength
        if (offset >= length) break
        chunkLength = packed[offset].code
    }
    decoded
}

private fun unscrambleChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a single-character chunk is altered here; longer chunks pass through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6a).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask cycles with period seven over positions and is combined with the key before
        // each XOR.
        val mask = when (i % 7) {
            0 -> 95
            1 -> 45
            2 -> 20
            3 -> 49
            4 -> 113
            5 -> 82
            else -> 106
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

suspend fun WorkerThreadTask(workerScope: CoroutineScope, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        Logger.c(e, strings[2])
    }
}
