/*
 * Unpacks a four-entry string table from two packed strings. For each IntPair it sends a text
 * reply, built by InteropServer.buildTextReply from two table entries and the pair formatted as
 * "major minor". The table is filled in order, so the second pass continues the index where the
 * first one stopped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.handlers.InteropServer

@Suppress("UNCHECKED_CAST")
private val strings = run {
    var s = ""
    val result = arrayOfNulls<String>(4)
    var i = -1
    var j = -1
    var k = 6
    while (true) {
        // Records carry their own lengths. With k = 6 the first chunk is s[0..6); j then lands on
        // s[6], whose char code becomes the next length, and this increment moves j to 7, where
        // the next chunk starts.
        j++
        val chunk = s.substring(j, j + k)
        i++
        val key = 35
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x61).toChar()
        }
        val size = chars.size
        for (n in 0 until size) {
            val c = chars[n]
            val mask = when (n % 7) {
                0 -> 122
                1 -> 76
                2 -> 126
                3 -> 118
                4 -> 81
                5 -> 3
                else -> 97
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
    // the second part of the table comes from another encoded string
    s = ""
    // i is not reset here, so entries from this pass land after those of the first pass; the final
    // cast requires both passes together to fill all four slots.
    j = -1
    k = 13
    while (true) {
        j++
        val chunk = s.substring(j, j + k)
        i++
        val key = 87
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x61).toChar()
        }
        val size = chars.size
        for (n in 0 until size) {
            val c = chars[n]
            val mask = when (n % 7) {
                0 -> 122
                1 -> 76
                2 -> 126
                3 -> 118
                4 -> 81
                5 -> 3
                else -> 97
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
 * Formats the received pair as "major minor", wraps it with [InteropServer.buildTextReply]
 * and sends it to [ApiClient.replyChannel].
 */
internal suspend fun ApiClient.selfApiRequestCoroutine(item: IntPair) {
    val first = strings[2]
    val second = strings[0]
    val reply = replyChannel()
    val text = "${item.major} ${item.minor}"
    reply.send(InteropServer.buildTextReply(first, second, text))
}
