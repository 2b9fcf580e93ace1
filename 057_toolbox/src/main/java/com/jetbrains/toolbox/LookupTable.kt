/*
 * Builds a read-only map of seven string pairs from fourteen strings decoded when the file's class
 * is initialised. The decoding walks two blobs of length-prefixed chunks and XORs each chunk with
 * its blob's key and a salt that repeats every seven characters. One-character chunks are masked
 * first. The JvmName annotation makes the top-level declarations visible from Java under the class
 * name LookupTable.
 */
@file:JvmName("LookupTable")

package com.jetbrains.toolbox

// Built from strings decoded out of two obfuscated blobs, each made of length-prefixed chunks with its own key.
val table: Map<String, String> = run {
    val strings = arrayOfNulls<String>(14)
    var count = 0
    var blob = ""
    var chunkLength = '\u0004'.code
    var key = 86
    var lastBlob = false
    var position = -1
    // After the first blob is used up, the loop resets its position and switches to key 57 with a
    // first chunk length of 4. It stops once the second blob is done.
    while (true) {
        position++
        strings[count++] = decode(key, mask(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < blob.length) {
            chunkLength = blob[position].code
            continue
        }
        if (lastBlob) break
        blob = ""
        chunkLength = '\u0004'.code
        key = 57
        lastBlob = true
        position = -1
    }
    @Suppress("UNCHECKED_CAST")
    val decoded = strings as Array<String>
    // The pairs take entries by fixed indices, not in decoding order. If two keys are equal, mapOf
    // keeps the later value, and iteration follows the order of insertion.
    mapOf(
        decoded[11] to decoded[3],
        decoded[10] to decoded[12],
        decoded[7] to decoded[5],
        decoded[4] to decoded[1],
        decoded[13] to decoded[6],
        decoded[8] to decoded[9],
        decoded[0] to decoded[2]
    )
}

private fun mask(s: String): CharArray {
    val chars = s.toCharArray()
    // Chunks of a single character get an extra XOR with a fixed constant.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // For example, character 8 uses the salt at position 8 % 7 = 1.
        val salt = when (i % 7) {
            0 -> 44
            1 -> 20
            2 -> 20
            3 -> 49
            4 -> 83
            5 -> 115
            else -> 36
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
