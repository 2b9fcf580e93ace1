/*
 * Builds a new XML Transformer on every call, with external DTD and stylesheet access disabled and
 * output properties taken from an eleven-entry string table. The table is decoded when the object
 * initializes, from two encoded blocks written into consecutive slots, so invoke only reads
 * strings that are already prepared.
 */
package com.jetbrains.toolbox

import javax.xml.XMLConstants
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import kotlin.jvm.internal.Lambda

internal object TransformerProvider : Lambda<Transformer>(0), Function0<Transformer> {
    override operator fun invoke(): Transformer {
        val factory = TransformerFactory.newInstance()
        // Block loading of external DTDs and stylesheets
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "")
        // Each call makes a fresh transformer, so callers never share one instance.
        val transformer = factory.newTransformer()
        // Names and values are read from the table in pairs. The names sit at slots 0, 3, 6, 4, 2
        // and 5, and the values at slots 10, 1, 7, 8 and 9. The last property gets an empty value.
        transformer.setOutputProperty(messages[0], messages.get(10))
        transformer.setOutputProperty(messages[3], messages.get(1))
        transformer.setOutputProperty(messages[6], messages.get(7))
        transformer.setOutputProperty(messages[4], messages.get(8))
        transformer.setOutputProperty(messages[2], messages.get(9))
        transformer.setOutputProperty(messages[5], "")
        return transformer
    }

    private val messages = Array(11) { "" }.also { table ->
        val count = unpack("", 6, 69, table, 0)
        // The second block is written from the slot count that the first block returned, using key
        // 109 instead of 69.
        unpack("", 9, 109, table, count)
    }

    // Decodes length-prefixed segments of an encoded block into the table, returning the next free slot.
    private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
        var count = start
        var length = firstLength
        var index = 0
        while (true) {
            table[count++] = decode(key, toChars(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return count
            length = packed[index].code
            index++
        }
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A single-character segment is also XORed with 0x5d before decode runs.
            chars[0] = (chars[0].code xor 0x5d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 35
                1 -> 90
                2 -> 9
                3 -> 113
                4 -> 115
                5 -> 19
                else -> 93
            }
            // The effective mask is key XOR a position mask that repeats every seven characters.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
