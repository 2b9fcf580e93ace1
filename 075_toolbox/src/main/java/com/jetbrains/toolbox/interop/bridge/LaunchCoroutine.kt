/*
 * Runs one launch session against a NativePump without letting failures escape. launchSession
 * takes the sender and the session out of the pump and passes both, with the given channel, to
 * handleLaunch. Any Throwable from these steps goes to W7.d together with the third entry of the
 * string table. The s getter builds that table by decoding length-prefixed segments with
 * decodeChars and decodeString.
 */
package com.jetbrains.toolbox.interop.bridge

import a.mk
import org.tinylog.a.W7

internal suspend fun launchSession(nativePump: NativePump, pumpChannel: mk) {
    try {
        val channel = NativePump.getSender(nativePump)
        // The !! turns a missing session into an exception here, before handleLaunch is called,
        // and the catch below receives it like any other failure.
        val router = NativePump.getSession(nativePump)!!
        handleLaunch(channel, pumpChannel, router)
    } catch (ex: Throwable) {
        W7.d(ex, s[2])
    }
}

// The string table is stored as two encoded parts with different keys.
private val s: Array<String>
    get() {
        val strings = Array(4) { "" }
        var stringsIdx = 0
        var strBuilder = ""
        var len = strBuilder.length
        var maxLen = '/'.code
        var currIdx = -1
        // code stays -1 while the first part is read. After each segment, the next char gives the
        // length of the following segment.
        l1@ while (true) {
            var key = 56
            currIdx++
            var str = strBuilder.substring(currIdx, currIdx + maxLen)

            var code = -1

            while (true) {
                strings[stringsIdx++] = decodeString(key, decodeChars(str))
                currIdx += maxLen

                // In the second part (code 0), running out of chars ends the whole table.
                if (code == 0) {
                    if (currIdx >= len) {
                        break@l1
                    }
                    maxLen = strBuilder[currIdx].code
                } else {
                    if (currIdx < len) {
                        maxLen = strBuilder[currIdx].code
                        continue@l1
                    }
                    // When the first part is used up, reading moves to the second part. Its first
                    // segment is 34 chars long ('"'.code) and is decoded with key 76.
                    strBuilder = ""
                    len = strBuilder.length
                    maxLen = '"'.code
                    currIdx = -1
                }

                key = 76
                currIdx++
                str = strBuilder.substring(currIdx, currIdx + maxLen)
                code = 0
            }
        }

        return strings

    }

private fun decodeChars(s: String): CharArray {
    val charArray = s.toCharArray()
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 64).toChar()
    }

    return charArray

}

// Restores an encoded string constant.
private fun decodeString(key: Int, charArray: CharArray): String {
    var key1: Int
    var i = 0

    while (i < charArray.size) {
        var c = charArray[i]

        when (i % 7) {
            0 -> {
                key1 = 45
            }

            1 -> {
                key1 = 83
            }

            2 -> {
                key1 = 39
            }

            3 -> {
                key1 = 105
            }

            4 -> {
                key1 = 27
            }

            5 -> {
                key1 = 100
            }

            else -> {
                key1 = 64
            }
        }

        charArray[i] = (c.code xor (key xor key1)).toChar()
        ++i
    }

    return (String(charArray).intern())
}
