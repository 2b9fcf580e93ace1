/*
 * Builds an OAuth client for an AuthManager2 from its device id, path key, storage and default
 * scopes, plus entry 2 of a string table decoded when the file's top-level values are initialized.
 * The table is made by cutting a char buffer into length-prefixed chunks and passing each through
 * a single-char tweak and a repeating seven-position XOR mask. Because loadOAuthClient reads index
 * 2, the table needs at least three filled slots.
 */
package com.jetbrains.toolbox

internal suspend fun AuthManager2.loadOAuthClient(): OAuthClient {
    return OAuthClient(
        loadDeviceId(),
        getPathKey(),
        decodedStrings[2],
        AccountDefaults.scopes,
        getStorage()
    )
}

/**
 * Returns a mutable copy of the chunk; only a one-char chunk has its first char XORed with 81, and
 * longer chunks pass through unchanged.
 */
private fun xorChars(s: String): CharArray {
    val schars = s.toCharArray()
    if (schars.size < 2) {
        schars[0] = (schars[0].code xor 81).toChar()
    }
    return schars
}


/**
 * Each char at index i is XORed with seed xor mask(i % 7); with seed 2 at index 7 the mask is 11,
 * so the key is 9. The result is interned.
 */
private fun decodeString(seed: Int, schars: CharArray): String {

    for (i in schars.indices) {
        val mask = when(i % 7) {
            0 -> 11
            1 -> 34
            2 -> 'P'.code
            3 -> 124
            4 -> 'Z'.code
            5 -> 84
            else -> 81
        }
        schars[i] = (schars[i].code xor (seed xor mask)).toChar()
    }

    return String(schars).intern()
}


// Two length-prefixed blocks, each decoded with its own seed.
private val decodedStrings = run {
    // Both blocks write through the shared counter j, so the second block continues at the slot
    // where the first stopped, and the two together must produce no more than four chunks.
    val strings = Array(4) { "" }

    var j = 0
    var chars = ""

    var pos = -1
    var chunkLength = '/'
    var rawString: String

    var strLength = chars.length

    do {
        // Because pos starts at -1, this increment lands on the first chunk; each later chunk's
        // length is read from the char just after the previous chunk.
        pos++
        rawString = chars.substring(pos, pos + chunkLength.code)
        val decodedString = decodeString(2, xorChars(rawString))
        strings[j] = decodedString
        j++
        pos += chunkLength.code
        if (pos >= strLength) {
            break
        }
        chunkLength = chars[pos]
    } while (true)

    chars = ""
    strLength = chars.length
    chunkLength = '\u001c'
    pos = -1

    do {
        pos++
        rawString = chars.substring(pos, pos + chunkLength.code)
        val decodedString = decodeString(30, xorChars(rawString))
        strings[j] = decodedString
        j++
        pos += chunkLength.code
        if (pos >= strLength) {
            break
        }
        chunkLength = chars[pos]
    } while (true)

    strings
}
