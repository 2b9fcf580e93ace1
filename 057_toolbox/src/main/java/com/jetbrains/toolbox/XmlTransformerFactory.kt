/*
 * Builds a new XML Transformer on each call, with output properties taken from an eleven-slot
 * label table that the initializer fills from two packed tables. The factory's attributes for
 * external DTD and stylesheet access are set before the transformer is created.
 */
package com.jetbrains.toolbox

import javax.xml.XMLConstants
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

internal object XmlTransformerFactory : () -> Transformer {

    private const val PACKED_LABELS = ""
    private const val PACKED_LABELS_TAIL = ""

    private val labels = Array(11) { "" }

    override fun invoke(): Transformer {
        return getTransformer()
    }

    init {
        val next = unpack(PACKED_LABELS, 41, 18, 0)
        // Unpacking the tail from the slot that the first table returned keeps the two tables from
        // overwriting each other.
        unpack(PACKED_LABELS_TAIL, 3, 41, next)
    }

    /** Splits a length-prefixed packed table and decodes each entry into [labels]. */
    private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
        var slot = start
        var length = firstLength
        var index = 0
        while (true) {
            labels[slot++] = decode(key, toXorChars(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return slot
            length = packed[index].code
            index++
        }
    }

    private fun toXorChars(value: String): CharArray {
        val result: CharArray = value.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 16).toChar()
        }
        return result
    }

    /**
     * The XOR for each char is the key xor a mask chosen by position mod 7. With key 18, position
     * 0 uses 18 xor 87 = 69.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 87

                1 -> 79

                2 -> 21

                3 -> 6

                4 -> 46

                5 -> 92

                else -> 16
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    private fun getTransformer(): Transformer {
        val factory = TransformerFactory.newInstance()
        // These attributes are set on the factory, so they must come before newTransformer for the
        // new transformer to be made under them.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "")
        return factory.newTransformer().apply {
            // Each call pairs one label as the property key with another as its value. The last
            // call gives labels[0] a literal value.
            setOutputProperty(labels[5], labels[1])
            setOutputProperty(labels[10], labels[2])
            setOutputProperty(labels[6], labels[9])
            setOutputProperty(labels[4], labels[7])
            setOutputProperty(labels[8], labels[3])
            setOutputProperty(labels[0], "")
        }
    }
}
