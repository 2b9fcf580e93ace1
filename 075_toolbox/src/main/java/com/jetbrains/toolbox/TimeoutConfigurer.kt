/*
 * Stateless singleton that writes a single integer entry, 10000, into an fR target under
 * decoded[0]. RequestConfigurer passes this object to JsonUtils.buildObject to produce its nested
 * value, so this writer shapes every object that RequestConfigurer writes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object TimeoutConfigurer : (fR) -> Unit {

    override fun invoke(r: fR) {
        writeTo(r)
    }

    private fun writeTo(r: fR) {
        // Changing this literal changes the nested entry in every request that RequestConfigurer
        // configures.
        r.a(decoded[0], 10000)
    }

    /**
     * The pieces are length-prefixed, with the first fixed at 11 characters. Each later length is
     * read from the character that follows a piece, and the two slots fill in order.
     */
    private val decoded = run {
        val q = ""
        val result = arrayOfNulls<String>(2)
        var count = 0
        var start = -1
        var chunk = 11
        while (true) {
            start++
            result[count++] = q.substring(start, start + chunk).toXorChars().decryptChars(93, 7)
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
            this[0] = (this[0].toInt() xor 0x16).toChar()
        }
    }

    private fun CharArray.decryptChars(scope: Int, size: Int): String {
        for (i in indices) {
            // Each character is XORed with getXor of its index modulo 7, combined with scope 93.
            this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
        }
        return String(this).intern()
    }

    private fun Int.getXor() = when (this) {
        0 -> 41
        1 -> 95
        2 -> 10
        3 -> 119
        4 -> 74
        5 -> 110
        else -> 22
    }
}
