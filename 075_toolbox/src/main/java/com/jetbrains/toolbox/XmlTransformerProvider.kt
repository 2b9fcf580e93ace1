/*
 * Builds a fresh identity Transformer from the default TransformerFactory on every call and sets
 * six output properties on it. Names and values come from an 11-entry table that two decodeChunks
 * passes fill, and all 11 entries are used. The last property is set to an empty string. Nothing
 * is cached, so each caller gets its own Transformer.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

internal object XmlTransformerProvider : Function0<Transformer> {
    override fun invoke(): Transformer {
        // newTransformer() with no stylesheet gives a transformer that copies its input to its
        // output unchanged.
        val transformer = TransformerFactory.newInstance().newTransformer()
        val str = ""
        transformer.apply {
            // setOutputProperty throws IllegalArgumentException for property names it does not
            // recognise, so the decoded names must be valid output keys.
            setOutputProperty(properties[8], properties[2])
            setOutputProperty(properties[4], properties[3])
            setOutputProperty(properties[6], properties[1])
            setOutputProperty(properties[0], properties[5])
            setOutputProperty(properties[7], properties[9])
            // The value here is the empty string held in str, not a table entry.
            setOutputProperty(properties[10], str)
        }

        return transformer
    }

    // Encrypted string table, decoded once on first use
    private val properties: Array<String> = Array(11) { "" }.also {
        // The first pass fills slots from 0 and returns the next index, where the second pass
        // continues; together they must produce exactly the 11 entries that invoke reads.
        val next = decodeChunks(it, 0, "", '\b', 24)
        decodeChunks(it, next, "", '\t', 28)
    }

    // Splits a length-prefixed encrypted string into its parts and decodes each into the target array
    private fun decodeChunks(target: Array<String>, start: Int, encoded: String, firstLength: Char, key: Int): Int {
        var count = start
        var index = -1
        var length = firstLength.code
        while (true) {
            // Starting at -1 makes this increment reach 0 first and then step over each length
            // character.
            index++
            target[count++] = decrypt(key, prepare(encoded.substring(index, index + length)))
            index += length
            if (index >= encoded.length) {
                return count
            }
            length = encoded[index].code
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks receive this XOR with 0x3d.
            chars[0] = (chars[0].code xor 0x3d).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 86
                1 -> 65
                2 -> 52
                3 -> 60
                4 -> 6
                5 -> 64
                else -> 61
            }
            // The mask cycles every 7 positions; at i = 0 with key 24 it is 24 xor 86 = 78.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
