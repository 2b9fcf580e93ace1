/*
 * Builds a Transformer whose factory allows no protocol for external DTDs or stylesheets. It then
 * sets six output properties from decoded name and value pairs, the last with an empty value. Each
 * call makes a new factory and transformer, so no state is shared between results.
 * TransformerStrings decodes its two segments into one list the first time it is accessed.
 */
package com.jetbrains.toolbox

import javax.xml.XMLConstants
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

val xmlTransformerConfigurer: () -> Transformer = {

    val factory = TransformerFactory.newInstance()
    // Keep the transformer from loading external DTDs and stylesheets.
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "")
    val transformer = factory.newTransformer()

    val strings = TransformerStrings.values

    // Configure the transformer's output properties.
    transformer.setOutputProperty(strings[1], strings[8])
    transformer.setOutputProperty(strings[9], strings[0])
    transformer.setOutputProperty(strings[5], strings[4])
    transformer.setOutputProperty(strings[2], strings[7])
    transformer.setOutputProperty(strings[6], strings[10])
    transformer.setOutputProperty(strings[3], "")

    transformer
}

// The strings of this file are stored encoded and decoded once when first needed.
private object TransformerStrings {
    val values: Array<String> = mutableListOf<String>().also {
        // The indexes used above run to 10, so these two segments must yield at least eleven
        // pieces, with the first segment's pieces first.
        decodeSegment("", 3, 110, it)
        decodeSegment("", 10, 103, it)
    }.toTypedArray()

    // Each piece is preceded by a character holding its length; the first length is given.
    private fun decodeSegment(encoded: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            target.add(decodeChars(key, prepareChars(encoded.substring(index, index + length))))
            index += length
            if (index >= encoded.length) {
                break
            }
            length = encoded[index].code
        }
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A one-character piece is XORed with 0x54 before the masked pass.
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 93
                1 -> 68
                2 -> 108
                3 -> 52
                4 -> 88
                5 -> 25
                else -> 84
            }
            // Index 10 takes mask 52; with key 110 the char is XORed with 90.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
