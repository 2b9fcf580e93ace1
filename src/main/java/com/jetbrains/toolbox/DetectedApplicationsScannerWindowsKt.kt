/*
 * Builds ourVsMarketingVersionsMap once at load: it decodes fourteen strings and pairs seven of
 * them as keys and values. scan reads this map read-only to turn a version key into a display
 * label.
 */
@file:JvmName("DetectedApplicationsScannerWindowsKt")

package com.jetbrains.toolbox

val ourVsMarketingVersionsMap: Map<String, String> = buildStrings2()

// Decodes the string table from two encoded blocks, each a sequence of length-prefixed chunks.
private fun buildStrings2(): Map<String, String> {
    val stringMap = Array<String>(14) { "" }
    var stringMapIndex = 0

    var encoded = ""
    var encodedLength = "".length
    var chunkLength = 4
    var position = -1
    var xorKey = 21
    var lastBlock = false

    // This is the same walk as buildStrings in the scanner class: one chunk per step, with the
    // char after each chunk giving the next length. The second block starts at length 3 with key
    // 38.
    while (true) {
        position++
        val chunk = encoded.substring(position, position + chunkLength)
        stringMap[stringMapIndex++] = decryptMapChars(xorKey, prepareMapChars(chunk))

        position += chunkLength
        if (position < encodedLength) {
            chunkLength = encoded[position].code
            continue
        }
        if (lastBlock) {
            break
        }

        encoded = ""
        encodedLength = "".length
        chunkLength = 3
        position = -1
        xorKey = 38
        lastBlock = true
    }

    // Fixed index pairs pick the keys and values; if two keys decode equal, mapOf keeps the later
    // value.
    return mapOf(
        stringMap[12] to stringMap[11],
        stringMap[4] to stringMap[13],
        stringMap[9] to stringMap[1],
        stringMap[3] to stringMap[10],
        stringMap[2] to stringMap[7],
        stringMap[0] to stringMap[6],
        stringMap[8] to stringMap[5],
    )
}

private fun prepareMapChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1b).toChar()
    }
    return chars
}

/**
 * Index 0 under key 21 (0x15) XORs by 0x15^0x58=0x4D; in the second block, key 38 gives
 * 0x26^0x58=0x7E.
 */
private fun decryptMapChars(xorKey: Int, chars: CharArray): String {
    for (charIndex in chars.indices) {
        val mask = when (charIndex % 7) {
            0 -> 0x58
            1 -> 0x5d
            2 -> 0x4f
            3 -> 0x4d
            4 -> 0x31
            5 -> 0x11
            else -> 0x1b
        }
        chars[charIndex] = (chars[charIndex].code xor (xorKey xor mask)).toChar()
    }

    // putting strings into cache, interned
    return chars.concatToString().intern()
}
