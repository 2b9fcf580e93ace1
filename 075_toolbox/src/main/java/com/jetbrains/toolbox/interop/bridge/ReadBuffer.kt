/*
 * Reads the next buffer's bytes from a NativePump's sender. readBuffer is a suspending function
 * that returns null when channel.c() gives null; otherwise it returns that result's data. The file
 * also holds a two-entry string table, which the s getter builds from length-prefixed segments
 * decoded with key 54.
 */
package com.jetbrains.toolbox.interop.bridge

internal suspend fun readBuffer(nativePump: NativePump): ByteArray? {
    val channel = NativePump.getSender(nativePump)
    // A null from c() short-circuits to null instead of reading data.
    return channel.c()?.data
}

private val s: Array<String>
    get() {
        val strings = Array(2) { "" }
        var stringsIdx = 0
        var strBuilder = ""
        val len = strBuilder.length
        var maxLen = '/'.code
        var currIdx = -1

        // Each pass decodes the next maxLen chars and reads the char after them as the next
        // length. The first length is 47 ('/'.code). The table is returned once the data is used
        // up.
        while (true) {

            currIdx++

            val str = strBuilder.substring(currIdx, currIdx + maxLen)
            strings[stringsIdx++] = decodeString(54, decodeChars(str))
            currIdx += maxLen


            if (currIdx >= len) {
                return strings
            }

            maxLen = strBuilder[currIdx].code
        }
    }

private fun decodeChars(s: String): CharArray {
    val charArray = s.toCharArray()
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 70).toChar()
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
                key1 = 77
            }

            1 -> {
                key1 = 50
            }

            2 -> {
                key1 = 27
            }

            3 -> {
                key1 = 120
            }

            4 -> {
                key1 = 99
            }

            5 -> {
                key1 = 110
            }

            else -> {
                key1 = 70
            }
        }

        // At index 0 with key 54, the mask is 54 xor 77 = 123.
        charArray[i] = (c.code xor (key xor key1)).toChar()
        ++i
    }

    return (String(charArray).intern())
}
