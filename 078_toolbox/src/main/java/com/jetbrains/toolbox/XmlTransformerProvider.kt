/*
 * Builds a fresh XML Transformer from the default TransformerFactory on every call and sets six
 * output properties on it. Each property name and value comes from the decoded table, except the
 * last value, which is an empty string. Because a new Transformer is returned each time, callers
 * do not share state through it. The JAXP Transformer is not meant for concurrent use, and this
 * design avoids sharing one. The table is decoded once, when the object initializes.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal object XmlTransformerProvider : Lambda<Transformer>(0), Function0<Transformer> {

    /**
     * The first batch starts with a 41-char part, and the second batch's parts come after it. The
     * code reads indexes up to 10, so together the batches must give at least 11 entries.
     */
    private val encodedNames = (decodeAll(38, "", 41) + decodeAll(100, "", 3)).toTypedArray()

    public override fun invoke(): Transformer {
        val transformer = TransformerFactory.newInstance().newTransformer()
        // Each call pairs a decoded property name with a decoded value; setOutputProperty throws
        // IllegalArgumentException for a name the transformer does not recognize.
        transformer.setOutputProperty(encodedNames[1], encodedNames[4])
        transformer.setOutputProperty(encodedNames[10], encodedNames[9])
        transformer.setOutputProperty(encodedNames[2], encodedNames[7])
        transformer.setOutputProperty(encodedNames[5], encodedNames[8])
        transformer.setOutputProperty(encodedNames[3], encodedNames[6])
        // This property's value is an empty string rather than a decoded entry.
        transformer.setOutputProperty(encodedNames[0], "")
        return transformer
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
            // A one-char input is XORed with 28 before decoding.
            val ch = get(0).code xor 28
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
            // The key at position i is table[i % 7] xor start, where start is 38 or 100 depending
            // on the batch; for example, i = 1 in the first batch uses 83 xor 38.
            buffer[i] = (buffer[i].code xor (when (i % 7) {
                1 -> 83
                2 -> 76
                3 -> 121
                4 -> 80
                5 -> 104
                6 -> 28
                else -> 10
            } xor start)).toChar()
        }
        val result = String(buffer)
        return result.intern()
    }
}
