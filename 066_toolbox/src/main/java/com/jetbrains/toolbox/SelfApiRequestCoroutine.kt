/*
 * Sends an application descriptor through Api.request, with entry 2 of a three-slot string table
 * as the first argument. The table is decoded at initialization with seed 13.
 */
package com.jetbrains.toolbox

internal suspend fun Api.sendApplicationStrings(application: ApplicationDescriptor) {
    // The descriptor has to be an ApplicationStrings; any other subtype makes the cast throw.
    request(decodedStrings[2], application as ApplicationStrings)
}

private fun xorChars(s: String): CharArray {
    val schars = s.toCharArray()
    if (schars.size < 2) {
        schars[0] = (schars[0].code xor 'd'.code).toChar()
    }
    return schars
}


private fun decodeString(seed: Int, schars: CharArray): String {

    for (i in schars.indices) {
        // For example, at index 5 the mask is 23, so with seed 13 the key is 26.
        val mask = when (i % 7) {
            0 -> 'v'.code
            1 -> 'Y'.code
            2 -> 'r'.code
            3 -> 'g'.code
            4 -> 'n'.code
            5 -> 23
            else -> 'd'.code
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

    var decodedString: String
    val strLength = chars.length

    do {
        pos++
        rawString = chars.substring(pos, pos + chunkLength.code)
        decodedString = decodeString(13, xorChars(rawString))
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
