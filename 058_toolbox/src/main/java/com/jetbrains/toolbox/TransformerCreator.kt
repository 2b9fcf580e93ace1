/*
 * Builds a fresh XML Transformer from the platform TransformerFactory on each call and sets six
 * output properties whose names and values come from an eleven-entry table. The table is decoded
 * once at object initialization from two parts with different keys and is only read afterwards, so
 * each call returns its own unshared transformer.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

object TransformerCreator : () -> Transformer {

    private val transformerProperties: Array<String>

    init {
        // The table is stored in two encoded parts, each made of length-prefixed segments.
        val array = Array(11) { "" }
        var realStr = ""
        var arrayIndex = 0
        var realIndex = realStr.length
        var segmentLength = 14
        var index = -1
        var key = 22
        var secondPart = false
        while (true) {
            index++
            val substring = realStr.substring(index, index + segmentLength)
            val xorChars = toXorChars(substring)
            // Example: key 22 at position 0 gives 22 xor 121 = 111.
            val value = decryptChars(key, xorChars)
            array[arrayIndex++] = value
            index += segmentLength
            // The character after each segment gives the next length by its code; the increment on
            // the next pass skips it.
            if (index < realIndex) {
                segmentLength = realStr[index].code
                continue
            }
            if (secondPart) {
                break
            }
            // The second part restarts with key 54 and a first length of 8, appending after the
            // first part's entries in the same array.
            realStr = ""
            realIndex = realStr.length
            segmentLength = 8
            index = -1
            key = 54
            secondPart = true
        }
        transformerProperties = array
    }

    override operator fun invoke(): Transformer {
        // newInstance and newTransformer can throw TransformerFactoryConfigurationError or
        // TransformerConfigurationException when the JAXP setup fails.
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.apply {
            // setOutputProperty throws IllegalArgumentException for a property name the
            // transformer does not support.
            setOutputProperty(transformerProperties[3], transformerProperties[2])
            setOutputProperty(transformerProperties[7], transformerProperties[10])
            setOutputProperty(transformerProperties[8], transformerProperties[1])
            setOutputProperty(transformerProperties[9], transformerProperties[4])
            setOutputProperty(transformerProperties[0], transformerProperties[6])
            setOutputProperty(transformerProperties[5], "")
        }

        return transformer
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only one-character segments get this extra XOR with 0x5d.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5d).toChar()
        }
        return chars
    }

    // Reverses the XOR encoding with a key combined with a 7-step mask.
    private fun decryptChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 121
                1 -> 70
                2 -> 123
                3 -> 18
                4 -> 113
                5 -> 30
                else -> 93
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
