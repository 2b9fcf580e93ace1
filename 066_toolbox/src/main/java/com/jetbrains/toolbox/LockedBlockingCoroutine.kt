/*
 * Runs MetricsReporter's processCurrentItem to completion on the calling thread while holding
 * metricsLock, so callers of lockedBlocking take turns on that lock. The file also decodes a
 * two-slot string table at initialization, using seed 33 and its own mask sequence.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking

// Each chunk is prefixed by its length; the first chunk's length is given up front.
private val decodedStrings = run {
    val strings = Array(2) { "" }

    var j = 0
    val chars = ""

    var pos = -1
    // The first chunk is '\n'.code, which is 10 chars long.
    var chunkLength = '\n'
    var rawString: String

    val strLength = chars.length

    do {
        pos++
        rawString = chars.substring(pos, pos + chunkLength.code)
        val decodedString = decodeString(33, xorChars(rawString))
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

private fun xorChars(s: String): CharArray {
    val schars = s.toCharArray()
    if (schars.size < 2) {
        schars[0] = (schars[0].code xor 44).toChar()
    }
    return schars
}


/**
 * For example, at index 1 the mask is 3, so with seed 33 the key is 34.
 */
private fun decodeString(seed: Int, schars: CharArray): String {

    for (i in schars.indices) {
        val mask = when(i % 7) {
            0 -> '0'.code
            1 -> 3
            2 -> '2'.code
            3 -> 'v'.code
            4 -> 'm'.code
            5 -> '5'.code
            else -> 44
        }
        schars[i] = (schars[i].code xor (seed xor mask)).toChar()
    }

    return String(schars).intern()
}


/**
 * The lock is taken before runBlocking and released in finally, so it is freed even when
 * processCurrentItem throws; runBlocking blocks the thread although this function suspends.
 */
internal suspend fun MetricsReporter.lockedBlocking() {
    val currentItemLock = metricsLock
    currentItemLock.lock()
    try {
        runBlocking {
            processCurrentItem(this@lockedBlocking)
        }
    } finally {
        currentItemLock.unlock()
    }
}
