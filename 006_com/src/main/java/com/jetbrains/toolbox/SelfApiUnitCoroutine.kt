/*
 * Unpacks a three-entry string table once, when this file's top-level state is initialized, and on
 * each Unit signal calls ApiClient.sendEvent with the table's second entry as the key and no
 * payload.
 */
package com.jetbrains.toolbox

@Suppress("UNCHECKED_CAST")
private val strings = run {
    val s = ""
    val result = arrayOfNulls<String>(3)
    var i = -1
    var j = -1
    var k = 10
    while (true) {
        j++
        val chunk = s.substring(j, j + k)
        i++
        val key = 94
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        val size = chars.size
        for (n in 0 until size) {
            val c = chars[n]
            val mask = when (n % 7) {
                0 -> 13
                1 -> 112
                2 -> 27
                3 -> 44
                4 -> 75
                5 -> 112
                else -> 37
            }
            val xorKey = mask xor key
            val decoded = xorKey xor c.code
            chars[n] = decoded.toChar()
        }
        // Interning makes equal results share one String instance; entries are stored in chunk
        // order, so the index used below depends on where each chunk sits within the packed
        // string.
        val text = String(chars).intern()
        result[i] = text
        j += k
        if (j >= s.length) break
        k = s[j].code
    }
    result as Array<String>
}

/**
 * Sends an event without payload through [ApiClient.sendEvent] when a signal arrives.
 */
internal suspend fun ApiClient.selfApiUnitCoroutine(unit: Unit) {
    val key = strings[1]
    sendEvent(key)
}
