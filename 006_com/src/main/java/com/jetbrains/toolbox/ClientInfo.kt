/*
 * Builds the platform prefix and the user-agent text, both computed once when the file loads and
 * chosen by the current OS. All literal text comes from a table decoded at load time: encoded
 * blobs are split into length-prefixed chunks, and each char is XORed with the key and a
 * seven-step mask.
 */
package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This must stay above prefix and userAgent, because top-level properties are initialized in
 * declaration order.
 */
private val decodedStrings: Array<String> = decodeStrings()

val initialized = AtomicBoolean(false)
val prefix = when {
    Os.current.isLinux -> decodedStrings[5]
    Os.current.isWindows -> decodedStrings[0]
    Os.current.isMac -> decodedStrings[3]
    else -> decodedStrings[4]
}
val userAgent = when {
    Os.current.isLinux -> {
        val clientInfo = DistributionDetector.detect()
        "$prefix/${clientInfo.name.lowercase(Locale.getDefault())} ${clientInfo.version}".trim()
    }
    Os.current.isWindows || Os.current.isMac -> "$prefix ${System.getProperty(
        decodedStrings[7]
    )}"
    else -> prefix
}

// Strings are kept encoded in two blobs and decoded once when the file is loaded.
private fun decodeStrings(): Array<String> {
    val result = Array(8) { "" }
    val count = decodeBlob("", 8, 63, result, 0)
    decodeBlob("", 40, 10, result, count)
    return result
}

// Each chunk after the first is preceded by one char holding its length.
private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
    // Returns start plus the number of chunks written, so the second call continues where the
    // first one stopped.
    var count = start
    var length = firstLength
    var index = -1
    while (true) {
        index++
        out[count++] = decode(key, prepare(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) {
            return count
        }
        length = blob[index].code
    }
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 34
            1 -> 70
            2 -> 110
            3 -> 59
            4 -> 19
            5 -> 108
            else -> 62
        }
        // For example, index 8 gives 8 % 7 = 1 and mask 70, so with key 63 the char is XORed with
        // 63 xor 70 = 121.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
