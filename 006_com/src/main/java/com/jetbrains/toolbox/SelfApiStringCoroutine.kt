/*
 * Unpacks a three-entry string table once, when this file's top-level state is initialized, and
 * sends each received string wrapped in a NamedValue through ApiClient.sendEvent, using the
 * table's third entry as the event key.
 */
package com.jetbrains.toolbox

@Suppress("UNCHECKED_CAST")
private val strings = run {
    val s = ""
    val result = arrayOfNulls<String>(3)
    var i = -1
    var j = -1
    var k = 47
    while (true) {
        j++
        val chunk = s.substring(j, j + k)
        i++
        val key = 64
        val chars = chunk.toCharArray()
        // Single-character chunks get an extra XOR with a fixed constant before the positional
        // masking that every chunk goes through.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6c).toChar()
        }
        val size = chars.size
        for (n in 0 until size) {
            val c = chars[n]
            val mask = when (n % 7) {
                0 -> 39
                1 -> 21
                2 -> 29
                3 -> 41
                4 -> 76
                5 -> 82
                else -> 108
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
 * Wraps the received string in a [NamedValue] and sends it through [ApiClient.sendEvent].
 */
internal suspend fun ApiClient.selfApiStringCoroutine(value: String) {
    val key = strings[2]
    val name = NamedValue(value)
    sendEvent(key, name)
}
