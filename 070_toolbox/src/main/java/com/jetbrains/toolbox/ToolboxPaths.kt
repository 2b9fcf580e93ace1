/*
 * Works out dataDirectory once, when the top-level property is initialised, from five strings
 * rebuilt by decodeStrings. On macOS it nests four of them under SystemPaths.macRoot(). On other
 * systems it appends one to SystemPaths.defaultRoot(). The private helpers below follow the
 * serializers' decoding scheme with their own keys, masks and chunk lengths.
 */
package com.jetbrains.toolbox

import java.io.File

val dataDirectory: File = run {
    val decodedStrings = decodeStrings()
    if (Charsets.isMacOs()) {
        // Nests entries 4, 0, 3 and 1 in that order, from outermost to innermost. Entry 2 is used
        // only on other systems.
        childFile(childFile(childFile(childFile(SystemPaths.macRoot(), decodedStrings[4]), decodedStrings[0]), decodedStrings[3]), decodedStrings[1])
    } else {
        childFile(SystemPaths.defaultRoot(), decodedStrings[2])
    }
}

// Each block is a run of length-prefixed chunks; every chunk decodes to one string.
private fun decodeStrings(): Array<String> {
    val tempDecodedStrings = arrayOfNulls<String>(5)
    var currentIndex = 0
    var block = ""
    // The first block starts with a 4-character chunk under key 6. The second block starts with 9
    // characters under key 37.
    var chunkLength = 4
    var currentKey = 6
    var lastBlock = false
    var offset = -1
    while (true) {
        offset++
        tempDecodedStrings[currentIndex++] = decrypt(currentKey, toChars(block.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < block.length) {
            chunkLength = block[offset].code
        } else if (lastBlock) {
            break
        } else {
            // the remaining strings come from a second block with its own key
            block = ""
            chunkLength = 9
            currentKey = 37
            offset = -1
            lastBlock = true
        }
    }
    @Suppress("UNCHECKED_CAST")
    val strings = tempDecodedStrings as Array<String>
    return strings
}

private fun toChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x59).toChar()
    }
    return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // Each character is xored with key xor mask, for example 6 xor 123 = 125 at index 0 of the
        // first block.
        val mask = when (index % 7) {
            0 -> 123
            1 -> 114
            2 -> 81
            3 -> 30
            4 -> 21
            5 -> 81
            else -> 89
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
