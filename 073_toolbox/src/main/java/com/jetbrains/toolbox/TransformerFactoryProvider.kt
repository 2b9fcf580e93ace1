/*
 * Supplies a new JAXP Transformer on every call, with six output properties set from a table of
 * decoded strings. The table is built once, when the object initialises. unpack splits packed text
 * into length-prefixed pieces, and decode XORs each piece with its key and a seven-step mask
 * cycle. This is the same scheme ConfigPathWriter uses, but with different constants.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

/**
 * Singleton creating configured instances of [Transformer]
 */
object TransformerFactoryProvider : () -> Transformer {
    override fun invoke(): Transformer {
        // No transformer is shared between callers, so each caller receives its own separately
        // configured instance.
        return TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(decodedStrings[1], decodedStrings[2])
            setOutputProperty(decodedStrings[0], decodedStrings[8])
            setOutputProperty(decodedStrings[10], decodedStrings[4])
            setOutputProperty(decodedStrings[9], decodedStrings[6])
            setOutputProperty(decodedStrings[3], decodedStrings[5])
            // The last property is set to an empty string rather than to a table entry.
            setOutputProperty(decodedStrings[7], "")
        }
    }

    /**
     * The property names and values use indices 0 to 10, filled by the two unpack calls in order.
     */
    val decodedStrings: Array<String> = ArrayList<String>(11).also {
        unpack("", 10, 15, it)
        unpack("", 8, 73, it)
    }.toTypedArray()

    /** Splits [packed] into length-prefixed entries and decodes each with [key]. */
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
        var length = firstLength
        var index = 0
        // With firstLength 10, the first piece is chars 0 to 9, the char at index 10 holds the
        // next length, and reading goes on from 11 until the text is used up.
        while (true) {
            into.add(decode(key, packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) {
                return
            }
            length = packed[index].code
            index++
        }
    }

    /** Reverses the XOR encoding of one stored string. */
    private fun decode(key: Int, encoded: String): String {
        val chars = encoded.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 5).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 73
                1 -> 33
                2 -> 44
                3 -> 63
                4 -> 17
                5 -> 111
                else -> 5
            }
            // Position 3 uses mask 63, XORed with key 15 or 73 depending on which unpack call
            // supplied the piece.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
