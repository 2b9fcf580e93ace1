/*
 * Wraps a payload and the application key from getApplicationInfo into a StringRequest and sends
 * it via Api.request, keyed by entry 2 of a three-slot string table. The table is decoded at
 * initialization with seed 18.
 */
package com.jetbrains.toolbox

internal suspend fun Api.sendStringRequest(payload: String) {
    request(decodedStrings[2], StringRequest(getApplicationInfo().getKey(), payload))
}

private fun xorChars(s: String): CharArray {
    val schars = s.toCharArray()
    if (schars.size < 2) {
        schars[0] = (schars[0].code xor 'r'.code).toChar()
    }
    return schars
}


private fun decodeString(seed: Int, schars: CharArray): String {

    for (i in schars.indices) {
        // For example, at index 4 the mask is ';' (59), so with seed 18 the key is 41.
        val mask = when (i % 7) {
            0 -> '7'.code
            1 -> 'w'.code
            2 -> '*'.code
            3 -> '#'.code
            4 -> ';'.code
            5 -> 32
            else -> 'r'.code
        }
        schars[i] = (schars[i].code xor (seed xor mask)).toChar()
    }

    return String(schars).intern()
}


// Each chunk is prefixed by its length; the first chunk's length is given up front.
private val decodedStrings = run {
    val strings = Array(3) { "" }

    var j = 0
    val chars = ""

    var pos = -1
    var chunkLength = '\n'
    var rawString: String

    val strLength = chars.length

    do {
        pos++
        rawString = chars.substring(pos, pos + chunkLength.code)
        val decodedString = decodeString(18, xorChars(rawString))
        strings[j] = decodedString
        j++
        pos += chunkLength.code
        // The loop ends once pos passes the buffer end; otherwise the char at pos gives the next
        // chunk's length.
        if (pos >= strLength) {
            break
        }
        chunkLength = chars[pos]
    } while (true)

    strings
}
