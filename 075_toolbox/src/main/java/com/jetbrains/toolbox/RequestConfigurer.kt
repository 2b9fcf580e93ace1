/*
 * Stateless singleton that writes one entry into an fR target. The entry sits under decoded[1] and
 * its value is a nested object that JsonUtils.buildObject builds by running TimeoutConfigurer. A
 * single shared instance can serve every caller because the object holds no per-call state.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object RequestConfigurer : (fR) -> Unit {

    override fun invoke(r: fR) {
        writeTo(r)
    }

    private fun writeTo(r: fR) {
        // buildObject is called again on every invocation, so each target gets its own freshly
        // built nested value.
        r.a(decoded[1], JsonUtils.buildObject(TimeoutConfigurer))
    }

    /**
     * Decoded once when the object initialises, from pieces with a leading length of 9. Each
     * following length is taken from the character after a piece, and the two results fill result
     * in order.
     */
    private val decoded = run {
        val q = ""
        val result = arrayOfNulls<String>(2)
        var count = 0
        var start = -1
        var chunk = 9
        while (true) {
            start++
            result[count++] = q.substring(start, start + chunk).toXorChars().decryptChars(68, 7)
            start += chunk
            if (start >= q.length) {
                break
            }
            chunk = q[start].toInt()
        }
        result
    }

    private fun String.toXorChars() = toCharArray().apply {
        if (size <= 1) {
            this[0] = (this[0].toInt() xor 0x44).toChar()
        }
    }

    private fun CharArray.decryptChars(scope: Int, size: Int): String {
        for (i in indices) {
            // The key depends only on position modulo 7 and scope 68.
            this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
        }
        return String(this).intern()
    }

    private fun Int.getXor() = when (this) {
        0 -> 121
        1 -> 27
        2 -> 22
        3 -> 60
        4 -> 30
        5 -> 39
        else -> 68
    }
}
