/*
 * Hands a boolean flag and a text value, both held in Kotlin Ref boxes, to
 * TermsAcceptance.acceptTermsVersion. The file also decodes a two-slot string table at
 * initialization, using seed 122.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal suspend fun TermsAcceptance.acceptPrivacyPolicy(flagHolder: Ref.BooleanRef, textHolder: Ref.ObjectRef<*>) {
    // The cast requires a non-null String in textHolder; any other value makes it throw.
    acceptTermsVersion(flagHolder.element, textHolder.element as String)
}

private fun xorChars(s: String): CharArray {
    val schars = s.toCharArray()
    if (schars.size < 2) {
        schars[0] = (schars[0].code xor 82).toChar()
    }
    return schars
}


/**
 * For example, at index 3 the mask is 27, so with seed 122 the key is 97.
 */
private fun decodeString(seed: Int, schars: CharArray): String {

    for (i in schars.indices) {
        val mask = when(i % 7) {
            0 -> '6'.code
            1 -> 'n'.code
            2 -> 'i'.code
            3 -> 27
            4 -> '^'.code
            5 -> 'X'.code
            else -> 'R'.code
        }
        schars[i] = (schars[i].code xor (seed xor mask)).toChar()
    }

    return String(schars).intern()
}


// Each chunk is prefixed by its length; the first chunk's length is given up front.
private val decodedStrings = run {
    val strings = Array(2) { "" }

    var j = 0
    val chars = ""

    var pos = -1
    // The first chunk is '/'.code, which is 47 chars long.
    var chunkLength = '/'
    var rawString: String

    val strLength = chars.length

    do {
        pos++
        rawString = chars.substring(pos, pos + chunkLength.code)
        val decodedString = decodeString(122, xorChars(rawString))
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
