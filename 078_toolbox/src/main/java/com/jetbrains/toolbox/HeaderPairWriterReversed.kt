/*
 * Writes a name/value pair into an fR by calling a twice, with the name under decoded key 0 and
 * the value under decoded key 1. Only the key indexes and the decoding constants differ from
 * HeaderPairWriter. invoke delegates to write, so the object fits a Function1<fR, Unit> parameter.
 * The companion decodes the key table once, and every instance reads from it.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class HeaderPairWriterReversed(private val name: String, private val value: String) : Lambda<Unit>(1), Function1<fR, Unit> {
    override fun invoke(`object`: fR) {
        write(`object`)
    }

    fun write(r: fR) {
        r.a(encodedNames[0], name)
        r.a(encodedNames[1], value)
    }

    companion object {

        /**
         * The first part is 14 chars long, and at least two parts are needed, because write reads
         * index 1.
         */
        private val encodedNames = decodeAll(46, "", 14).toTypedArray()

        // Splits the packed string into length-prefixed parts and decodes each one.
        private fun decodeAll(key: Int, packed: String, firstLength: Int): List<String> {
            val result = ArrayList<String>()
            var partLength = firstLength
            var index = -1
            while (true) {
                index++
                result.add(decodeChars(key, packed.substring(index, index + partLength).toKeyChars()))
                index += partLength
                if (index >= packed.length) {
                    return result
                }
                partLength = packed[index].code
            }
        }

        private fun String.toKeyChars(): CharArray {
            val key: CharArray
            if (length < 2) {
                // When the input has fewer than two chars, only its first char is kept, XORed with
                // 17.
                val ch = get(0).code xor 17
                key = charArrayOf(ch.toChar())
            } else {
                key = this.toCharArray()
            }
            return key
        }

        // XORs every char with a position-dependent key combined with the start value.
        private fun decodeChars(start: Int, buffer: CharArray): String {
            val bufferSize = buffer.size
            for (i in 0 until bufferSize) {
                // The key repeats every 7 positions; for example, position 9 uses 9 % 7 = 2,
                // giving 89 xor 46.
                buffer[i] = (buffer[i].code xor (when (i % 7) {
                    1 -> 5
                    2 -> 89
                    3 -> 82
                    4 -> 115
                    5 -> 51
                    6 -> 17
                    else -> 32
                } xor start)).toChar()
            }
            val result = String(buffer)
            return result.intern()
        }
    }
}
