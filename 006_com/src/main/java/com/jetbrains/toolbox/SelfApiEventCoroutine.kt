/*
 * Unpacks a fixed table of strings once, when this file's top-level state is initialized, and
 * forwards each Notification to ApiClient.sendEvent with the table's first entry as the key.
 */
package com.jetbrains.toolbox

@Suppress("UNCHECKED_CAST")
private val strings = run {
    val s = ""
    val result = arrayOfNulls<String>(3)
    var i = -1
    var j = -1
    var k = 24
    while (true) {
        j++
        val chunk = s.substring(j, j + k)
        i++
        val key = 4
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x33).toChar()
        }
        val size = chars.size
        for (n in 0 until size) {
            val c = chars[n]
            // Each character is XORed with a mask chosen by its position modulo 7, combined with
            // the per-table key, so the same character turns into different output at different
            // offsets.
            val mask = when (n % 7) {
                0 -> 41
                1 -> 28
                2 -> 61
                3 -> 6
                4 -> 69
                5 -> 29
                else -> 51
            }
            val xorKey = mask xor key
            val decoded = xorKey xor c.code
            chars[n] = decoded.toChar()
        }
        val text = String(chars).intern()
        result[i] = text
        j += k
        if (j >= s.length) break
        k = s[j].code
    }
    result as Array<String>
}

/**
 * Sends the received [Notification] through [ApiClient.sendEvent].
 */
internal suspend fun ApiClient.selfApiEventCoroutine(event: Notification) {
    val key = strings[0]
    sendEvent(key, event)
}
