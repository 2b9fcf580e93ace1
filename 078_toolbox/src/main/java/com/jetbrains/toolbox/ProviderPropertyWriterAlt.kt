/*
 * Writes one property into an fR. The key is decoded entry 1, and the value is built by
 * ItemUtils.buildObject with ClientConfigurer as the builder. It is the inner step of
 * ProviderPropertyWriter, which passes this object to buildObject, so it runs only when that outer
 * builder applies it. The key table is decoded once, when the object initializes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ProviderPropertyWriterAlt : Lambda<Unit>(1), Function1<fR, Unit> {

    /**
     * The first part length is 9, and the list needs at least two entries for the index-1 read in
     * invoke.
     */
    private val encodedNames = decodeAll(87, "", 9).toTypedArray()

    public override fun invoke(r: fR) {
        r.a(encodedNames[1], ItemUtils.buildObject(ClientConfigurer))
    }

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
            // A one-char input is XORed with 23 here.
            val ch = get(0).code xor 23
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
            // For example, position 7 wraps to table entry 0 and uses 89 xor 87.
            buffer[i] = (buffer[i].code xor (when (i % 7) {
                1 -> 6
                2 -> 76
                3 -> 121
                4 -> 82
                5 -> 121
                6 -> 23
                else -> 89
            } xor start)).toChar()
        }
        val result = String(buffer)
        return result.intern()
    }
}
