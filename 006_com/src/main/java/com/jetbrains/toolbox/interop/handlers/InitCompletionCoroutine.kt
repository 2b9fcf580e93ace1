/*
 * Runs the step that follows initialisation: it logs the first decoded message and then calls
 * reportIdlePerformance on the given FlowUpdates. The messages come from one literal split into
 * chunks. The first chunk is 13 chars long, each later length is read from the char just before
 * its chunk, and every chunk is decoded with key 42.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.FlowUpdates
import org.tinylog.kotlin.Logger

internal suspend fun initCompletion(process: FlowUpdates) {
    Logger.info(strings[0])
    process.reportIdlePerformance()
}

private val strings: Array<String> = unpackStrings()

// Splits the packed literal into length-prefixed chunks and decodes each of them
@Suppress("UNCHECKED_CAST")
private fun unpackStrings(): Array<String> {
    val result = arrayOfNulls<String>(3)
    var index = 0
    val packed = ""
    val length = packed.length
    var chunkLength = '\r'.code
    var offset = -1
    while (true) {
        offset++
        result[index++] = decodeString(42, decodeChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = packed[offset].code
    }
    return result as Array<String>
}

private fun decodeChars(_chars: String): CharArray {
    val chars = _chars.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x38).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // Each char is XORed with the key and a value picked by i % 7, so index 8 uses 8 % 7 = 1,
        // which gives 109.
        chars[i] = (chars[i].code xor key xor when (i % 7) {
            0 -> 14
            1 -> 109
            2 -> 29
            3 -> 87
            4 -> 116
            5 -> 71
            else -> 56
        }).toChar()
    }
    return chars.concatToString().intern()
}
