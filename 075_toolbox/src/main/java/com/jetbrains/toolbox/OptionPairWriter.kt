/*
 * Writes two entries into an fR target, in this order: the enabled flag under keys[1], then the fN
 * value under keys[2]. Implementing (fR) -> Unit lets an instance be passed wherever such a writer
 * function is expected. invoke and writeTo behave identically.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class OptionPairWriter(
    private val enabled: Boolean,
    private val value:   fN
) : (fR) -> Unit {

    fun writeTo(
        r: fR
    ) {
        r.a(keys[1], enabled)
        r.a(keys[2], value)
    }

    override fun invoke(
        r: fR
    ) {
        writeTo(r)
    }


    companion object {

        /**
         * Splits the packed source into three length-prefixed pieces, the first nine characters
         * long. Each later length is read from the character after the previous piece. count fills
         * result in order, so keys[1] is the second decoded piece.
         */
        private val keys = run {
            val q = ""
            val result = arrayOfNulls<String>(3)
            var count = 0
            var start = -1
            var chunk = 9
            while (true) {
                start++
                result[count++] = q.substring(start, start + chunk)
                    .toXorChars()
                    .decryptChars(40, 7)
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
                this[0] = (this[0].toInt() xor 0x1A).toChar()
            }
        }

        private fun CharArray.decryptChars(
            scope: Int,
            size: Int
        ): String {
            // Uses the same positional XOR as the other tables: the key depends on the index
            // modulo 7 and on scope 40, and the string is interned.
            for (i in indices) {
                this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
            }
            return String(this).intern()
        }

        private fun Int.getXor() = when (this) {
            0 -> 50
            1 -> 116
            2 -> 9
            3 -> 77
            4 -> 62
            5 -> 52
            else -> 26
        }

    }

}
